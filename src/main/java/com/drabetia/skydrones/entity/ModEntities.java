/*
 * Creates five drone entity types and registers them in the entity registry under the mod's
 * namespace, all in the MONSTER category with an update interval of 2 ticks. The registration
 * happens in the static field initializers. register() has an empty body, and calling it makes the
 * class initialize, which runs those registrations.
 */
package com.drabetia.skydrones.entity;

import com.drabetia.skydrones.SkyDronesMod;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public final class ModEntities {
	public static final EntityType<SphericalDroneEntity> SPHERICAL_DRONE = register("spherical_drone", EntityType.Builder.of(SphericalDroneEntity::new, MobCategory.MONSTER).sized(1.15F, 1.15F).clientTrackingRange(10).updateInterval(2));
	public static final EntityType<Model2DroneEntity> MODEL2_DRONE = register("model2_drone", EntityType.Builder.of(Model2DroneEntity::new, MobCategory.MONSTER).sized(1.60F, 1.60F).clientTrackingRange(10).updateInterval(2));
	public static final EntityType<ModelADroneEntity> MODEL_A_DRONE = register("model_a_drone", EntityType.Builder.of(ModelADroneEntity::new, MobCategory.MONSTER).sized(1.35F, 1.90F).clientTrackingRange(10).updateInterval(2));
	/**
	 * This drone is 3.2 blocks wide and tall and is tracked by clients from 18 chunks away,
	 * against 10 for the others.
	 */
	public static final EntityType<BigDroneEntity> BIG_DRONE = register("big_drone", EntityType.Builder.of(BigDroneEntity::new, MobCategory.MONSTER).sized(3.20F, 3.20F).clientTrackingRange(18).updateInterval(2));
	public static final EntityType<Model3DroneEntity> MODEL3_DRONE = register("model3_drone", EntityType.Builder.of(Model3DroneEntity::new, MobCategory.MONSTER).sized(0.58F, 0.58F).clientTrackingRange(10).updateInterval(2));

	private ModEntities() {}

	/**
	 * The builder is built with the same key it is registered under.
	 */
	private static <T extends Entity> EntityType<T> register(String path, EntityType.Builder<T> builder) {
		ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath(SkyDronesMod.MOD_ID, path));
		return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, builder.build(key));
	}

	public static void register() {}
}
