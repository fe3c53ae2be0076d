// Plain stand-in for the game, written from the mod's calls; not Minecraft or Fabric code.
package net.minecraft.core.particles;

public interface ParticleOptions {
	ParticleType<?> getType();
}
