// Plain stand-in for the game, written from the mod's calls; not Minecraft or Fabric code.
package net.minecraft.client.particle;

import net.minecraft.core.particles.ParticleOptions;

/** Makes the client particles of one type; the stand-in draws none. */
public interface ParticleProvider<T extends ParticleOptions> {
}
