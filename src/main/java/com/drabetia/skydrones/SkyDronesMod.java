/*
 * Server and common entry point: registers particles, sounds, entity types and items, gives each
 * of the five drone types its default attributes, and hooks the drone spawner into the end of
 * every server level tick.
 */
package com.drabetia.skydrones;

import com.drabetia.skydrones.entity.BigDroneEntity;
import com.drabetia.skydrones.entity.ModEntities;
import com.drabetia.skydrones.entity.Model2DroneEntity;
import com.drabetia.skydrones.entity.Model3DroneEntity;
import com.drabetia.skydrones.entity.ModelADroneEntity;
import com.drabetia.skydrones.entity.SkyParticles;
import com.drabetia.skydrones.entity.SphericalDroneEntity;
import com.drabetia.skydrones.sound.ModSounds;
import com.drabetia.skydrones.world.DroneSpawner;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;

public final class SkyDronesMod implements ModInitializer {
	/**
	 * Namespace for the identifiers the mod creates, such as item keys, model layers and textures.
	 */
	public static final String MOD_ID = "skydrones";

	@Override
	public void onInitialize() {
		SkyParticles.register();
		ModSounds.initialize();
		ModEntities.register();
		ModItems.initialize();
		// Runs after ModEntities.register so the entity types already exist; each drone type is
		// paired with its own attribute builder.
		FabricDefaultAttributeRegistry.register(ModEntities.SPHERICAL_DRONE, SphericalDroneEntity.createAttributes());
		FabricDefaultAttributeRegistry.register(ModEntities.MODEL2_DRONE, Model2DroneEntity.createAttributes());
		FabricDefaultAttributeRegistry.register(ModEntities.MODEL_A_DRONE, ModelADroneEntity.createAttributes());
		FabricDefaultAttributeRegistry.register(ModEntities.BIG_DRONE, BigDroneEntity.createAttributes());
		FabricDefaultAttributeRegistry.register(ModEntities.MODEL3_DRONE, Model3DroneEntity.createAttributes());
		// DroneSpawner.tick is called once per level at the end of that level's tick.
		ServerTickEvents.END_LEVEL_TICK.register(DroneSpawner::tick);
	}
}
