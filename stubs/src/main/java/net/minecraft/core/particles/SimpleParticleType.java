// Plain stand-in for the game, written from the mod's calls; not Minecraft or Fabric code.
package net.minecraft.core.particles;

/** A particle type with no options: the type is its own options. */
public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
	@Override
	public SimpleParticleType getType() {
		return this;
	}
}
