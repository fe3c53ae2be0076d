/*
 * Defines five simple particle types for thrusters and projectiles and registers them in the
 * particle registry under the mod's namespace.
 */
package com.drabetia.skydrones.entity;

import com.drabetia.skydrones.SkyDronesMod;

import net.fabricmc.fabric.api.particle.v1.FabricParticleTypes;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class SkyParticles {
	/**
	 * These objects exist once the class initializes, but they are only in the registry after
	 * register() runs, so it has to run before they are looked up by id.
	 */
	public static final SimpleParticleType THRUSTER_CORE = FabricParticleTypes.simple();
	public static final SimpleParticleType THRUSTER_HOT = FabricParticleTypes.simple();
	public static final SimpleParticleType PROJECTILE_HALO = FabricParticleTypes.simple();
	public static final SimpleParticleType PROJECTILE_CORE = FabricParticleTypes.simple();
	public static final SimpleParticleType PROJECTILE_HOT = FabricParticleTypes.simple();

	private SkyParticles() {
	}

	public static void register() {
		register("thruster_core", THRUSTER_CORE);
		register("thruster_hot", THRUSTER_HOT);
		register("projectile_halo", PROJECTILE_HALO);
		register("projectile_core", PROJECTILE_CORE);
		register("projectile_hot", PROJECTILE_HOT);
	}

	/**
	 * Each type is registered under the mod id with the given path, for example thruster_core.
	 */
	private static void register(String path, SimpleParticleType type) {
		ResourceKey<ParticleType<?>> key = ResourceKey.create(Registries.PARTICLE_TYPE, Identifier.fromNamespaceAndPath(SkyDronesMod.MOD_ID, path));
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, key, type);
	}
}
