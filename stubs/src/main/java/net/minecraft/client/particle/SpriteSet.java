// Plain stand-in for the game, written from the mod's calls; not Minecraft or Fabric code.
package net.minecraft.client.particle;

/** The sprites of one particle type. */
public interface SpriteSet {
}
