/*
 * Binds the mod's five particle types to vanilla particle providers on the client: the two
 * thruster types reuse end rod particle behavior and the three projectile types reuse flame
 * particle behavior.
 */
package com.drabetia.skydrones.client;

import com.drabetia.skydrones.entity.SkyParticles;

import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.minecraft.client.particle.EndRodParticle;
import net.minecraft.client.particle.FlameParticle;

public final class SkyParticlesClient {
	private SkyParticlesClient() {
	}

	public static void register() {
		// Must run before these particles appear on the client; SkyDronesClient calls it first
		// during client initialization.
		ParticleProviderRegistry registry = ParticleProviderRegistry.getInstance();
		registry.register(SkyParticles.THRUSTER_CORE, EndRodParticle.Provider::new);
		registry.register(SkyParticles.THRUSTER_HOT, EndRodParticle.Provider::new);
		registry.register(SkyParticles.PROJECTILE_HALO, FlameParticle.Provider::new);
		registry.register(SkyParticles.PROJECTILE_CORE, FlameParticle.Provider::new);
		registry.register(SkyParticles.PROJECTILE_HOT, FlameParticle.Provider::new);
	}
}
