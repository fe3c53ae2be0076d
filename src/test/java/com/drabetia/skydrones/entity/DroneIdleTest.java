/*
 * With no player present, ticks a Model A drone for up to 400 ticks until it has been in scan mode
 * 1, moved over 2 blocks horizontally from its spawn and played drone_ground_hum.
 */
package com.drabetia.skydrones.entity;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabetia.skydrones.TestWorld;

import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class DroneIdleTest {
	@Test
	void withNoPlayerAroundADroneWandersScansAndHums() {
		TestWorld world = new TestWorld(24);
		ModelADroneEntity drone = world.spawn(ModEntities.MODEL_A_DRONE, 0.5, 64.3, 0.5, 0);
		Vec3 start = drone.position();
		// One-element arrays let the lambda keep state across ticks; |= and max keep a past scan
		// or distance even if the drone stops or returns.
		boolean[] scanned = {false};
		double[] farthest = {0};
		// The first hum comes by tick 169 and an idle scan every 16 ticks; 400 ticks leave room.
		boolean all = world.tickUntil(400, () -> {
			scanned[0] |= drone.getScanMode() == 1;
			Vec3 d = drone.position().subtract(start);
			farthest[0] = Math.max(farthest[0], Math.sqrt(d.horizontalDistanceSqr()));
			return scanned[0] && farthest[0] > 2.0 && world.sounds.contains("drone_ground_hum");
		});
		assertTrue(all, "scanned " + scanned[0] + ", went " + farthest[0] + " blocks, sounds " + world.sounds);
	}
}
