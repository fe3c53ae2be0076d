package com.drabetia.skydrones.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabetia.skydrones.TestWorld;
import com.drabetia.skydrones.entity.ModEntities;
import com.drabetia.skydrones.entity.Model2DroneEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class LightningRodAvoidanceTest {
	private static void rod(TestWorld world, int x, int y, int z) {
		world.level.setBlock(new BlockPos(x, y, z), Blocks.LIGHTNING_ROD.asList().get(0));
	}

	@Test
	void aDroneNearARodFliesAwayFromIt() {
		TestWorld world = new TestWorld(8);
		rod(world, 0, 64, 0);
		Model2DroneEntity drone = world.spawn(ModEntities.MODEL2_DRONE, 5.5, 72, 0.5, 0);
		// It finds the rod within 24 ticks (having wandered under 5 blocks by then), then flees at up to 0.34 a tick.
		world.tick(110);
		double dx = drone.getX() - 0.5;
		double dz = drone.getZ() - 0.5;
		assertTrue(dx > 0 && Math.sqrt(dx * dx + dz * dz) > 20.0, "still near the rod: " + drone);
	}

	@Test
	void theNearestRodIn3DWins() {
		TestWorld world = new TestWorld(20);
		rod(world, -9, 80, 0); // scanned first, 9 away
		rod(world, 3, 64, 0); // nearest across, but 16 below
		rod(world, 6, 80, 0); // nearest: 6 away
		rod(world, 15, 80, 0); // scanned last
		assertEquals(new BlockPos(6, 80, 0), LightningRodAvoidance.findNearbyRod(world.level, new BlockPos(0, 80, 0), 42));
	}

	@Test
	void spawnProtectionReaches30BlocksIn3D() {
		TestWorld world = new TestWorld(32);
		rod(world, 29, 74, 0);
		assertTrue(LightningRodAvoidance.isSpawnProtected(world.level, new BlockPos(0, 74, 0)));
		// 29 across and 10 up is about 30.7 away.
		assertFalse(LightningRodAvoidance.isSpawnProtected(world.level, new BlockPos(0, 64, 0)));
	}
}
