/*
 * Uses each of the five spawn eggs at its own spot and checks that the returned entity is exactly
 * the mapped drone class, is in the level under its id, and stands where the egg was used.
 */
package com.drabetia.skydrones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Map;

import com.drabetia.skydrones.entity.BigDroneEntity;
import com.drabetia.skydrones.entity.Model2DroneEntity;
import com.drabetia.skydrones.entity.Model3DroneEntity;
import com.drabetia.skydrones.entity.ModelADroneEntity;
import com.drabetia.skydrones.entity.SphericalDroneEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class SpawnEggTest {
	@Test
	void eachEggSpawnsItsOwnDroneWhereItIsUsed() {
		TestWorld world = new TestWorld(8);
		Map<Item, Class<?>> eggs = Map.of(
			ModItems.MODEL1_SPAWN_EGG, SphericalDroneEntity.class,
			ModItems.MODEL2_SPAWN_EGG, Model2DroneEntity.class,
			ModItems.MODEL_A_SPAWN_EGG, ModelADroneEntity.class,
			ModItems.BIG_DRONE_SPAWN_EGG, BigDroneEntity.class,
			ModItems.MODEL3_SPAWN_EGG, Model3DroneEntity.class);
		double x = 0.5;
		for (Map.Entry<Item, Class<?>> egg : eggs.entrySet()) {
			// Map.of has no fixed order, so which egg lands where varies, but x grows by 3 before
			// each use (3.5, 6.5 up to 15.5), so no two drones share a spot.
			x += 3;
			Entity drone = ((SpawnEggItem) egg.getKey()).useOn(world.level, x, 65, 2.5);
			assertSame(egg.getValue(), drone.getClass(), egg.getKey().toString());
			assertSame(drone, world.level.getEntity(drone.getId()));
			assertEquals(new Vec3(x, 65, 2.5), drone.position());
		}
	}
}
