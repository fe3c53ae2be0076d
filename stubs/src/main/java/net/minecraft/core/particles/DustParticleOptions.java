// Plain stand-in for the game, written from the mod's calls; not Minecraft or Fabric code.
package net.minecraft.core.particles;

/** A coloured dust particle: packed 0xRRGGBB colour and size. */
public record DustParticleOptions(int color, float scale) implements ParticleOptions {
	@Override
	public ParticleType<?> getType() {
		return ParticleTypes.DUST;
	}
}
