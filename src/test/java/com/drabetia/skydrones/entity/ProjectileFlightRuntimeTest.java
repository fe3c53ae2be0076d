package com.drabetia.skydrones.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.ref.WeakReference;
import java.util.List;

import com.drabetia.skydrones.TestWorld;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class ProjectileFlightRuntimeTest {
	/** Damage the player takes from a spherical drone's laser after stepping aside as it fires. */
	private static List<Float> damageAfterSteppingAside(double step) {
		TestWorld world = new TestWorld(16);
		ServerPlayer player = world.player(0.5, 64, 0.5);
		world.spawn(ModEntities.SPHERICAL_DRONE, 0.5, 67, 6.5, 180);
		tickUntilFired(world);
		player.setPos(player.getX() + step, player.getY(), player.getZ());
		// The next shot is at least 58 ticks away; this one lands within 10.
		world.tick(20);
		return world.damageToPlayers;
	}

	@Test
	void aShotHurtsOnlyATargetWhoseEyesAreWithin1_3BlocksOfItsAimPoint() {
		List<Float> near = damageAfterSteppingAside(1.2);
		assertFalse(near.isEmpty());
		near.forEach(amount -> assertEquals(4.0F, amount));
		assertEquals(List.of(), damageAfterSteppingAside(1.45));
	}

	/** A drone killed with a shot in flight never ticks again; once it is collected, the shot must not keep its target. */
	@Test
	void theShotsOfAGoneDroneReleaseTheirTarget() {
		TestWorld world = new TestWorld(16);
		WeakReference<ServerPlayer> target = targetOfAShotFromADroneKilledAsItFires(world);
		// A drone that is still there goes on using the shots' runtime.
		world.spawn(ModEntities.SPHERICAL_DRONE, 0.5, 67, 6.5, 180);
		assertTrue(world.released(target), "the gone drone's shot still holds its target");
	}

	private static WeakReference<ServerPlayer> targetOfAShotFromADroneKilledAsItFires(TestWorld world) {
		ServerPlayer player = world.player(0.5, 64, 0.5);
		SphericalDroneEntity drone = world.spawn(ModEntities.SPHERICAL_DRONE, 0.5, 67, 6.5, 180);
		tickUntilFired(world);
		return world.remove(player, drone);
	}

	private static void tickUntilFired(TestWorld world) {
		// The game clock is held back so no drone spawns; rerolled waits make firing times vary.
		for (int i = 0; i < 2000 && !world.sounds.contains("drone_fire"); i++) {
			world.level.setGameTime(1);
			world.level.tick();
		}
		assertTrue(world.sounds.contains("drone_fire"), "never fired");
	}
}
