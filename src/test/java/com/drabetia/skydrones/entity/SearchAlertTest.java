package com.drabetia.skydrones.entity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabetia.skydrones.TestWorld;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** A drone hurt by a player sends nearby drones searching for that player. */
class SearchAlertTest {
	@Test
	void hurtSphericalDroneAlertsDronesWithin36Blocks() {
		TestWorld world = new TestWorld(16);
		ServerPlayer player = world.player(0.5, 64, 0.5);
		SphericalDroneEntity hurt = world.spawn(ModEntities.SPHERICAL_DRONE, 0.5, 66, 10.5, 180);
		// Both others are over 36 blocks from the player, so neither can see them; the near one is
		// 34 blocks from the hurt drone, the far one 40.
		SphericalDroneEntity near = world.spawn(ModEntities.SPHERICAL_DRONE, 0.5, 66, 44.5, 180);
		SphericalDroneEntity far = world.spawn(ModEntities.SPHERICAL_DRONE, 0.5, 66, 50.5, 180);
		hurt.hurtServer(world.level, hurt.damageSources().playerAttack(player), 2);
		assertTrue(world.tickUntil(60, () -> near.isCombatActive() && near.getScanMode() == 2), "the near drone is not searching");
		assertFalse(far.isCombatActive(), "the far drone was alerted");
	}

	/** An iron block hides the player from drones but doesn't stop the one it hurts from searching. */
	@Test
	void hurtModel3DroneSearchesForAHiddenPlayer() {
		TestWorld world = new TestWorld(16);
		ServerPlayer player = world.player(0.5, 64, 0.5);
		player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_BLOCK));
		Model3DroneEntity drone = world.spawn(ModEntities.MODEL3_DRONE, 0.5, 66, -9.5, 0);
		drone.hurtServer(world.level, drone.damageSources().playerAttack(player), 2);
		assertTrue(world.tickUntil(240, () -> drone.isCombatActive() && drone.getScanMode() == 2));
	}
}
