// Plain stand-in for the game, written from the mod's calls; not Minecraft or Fabric code.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class ParticleTypes {
	public static final SimpleParticleType SMOKE = register("smoke");
	public static final SimpleParticleType FLAME = register("flame");
	public static final SimpleParticleType EXPLOSION = register("explosion");
	public static final SimpleParticleType EXPLOSION_EMITTER = register("explosion_emitter");
	/**
	 * Here DUST is a SimpleParticleType, while the game's DUST is a particle type of
	 * DustParticleOptions.
	 */
	public static final SimpleParticleType DUST = register("dust");

	private ParticleTypes() {
	}

	private static SimpleParticleType register(String name) {
		return Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.fromNamespaceAndPath("minecraft", name), new SimpleParticleType());
	}
}
