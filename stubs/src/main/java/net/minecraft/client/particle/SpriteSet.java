// Plain stand-in for the game, written from the mod's calls; not Minecraft or Fabric code.
package net.minecraft.client.particle;

import java.util.List;

import net.minecraft.resources.Identifier;

/** The sprites of one particle type. */
public interface SpriteSet {
	/** Stand-in only: the textures of the sprites, in order, as the type's definition names them. */
	List<Identifier> textures();
}
