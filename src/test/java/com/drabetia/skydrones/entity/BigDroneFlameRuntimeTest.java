package com.drabetia.skydrones.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import com.drabetia.skydrones.TestWorld;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/**
 * Bursts started as the big drone starts them, with muzzles 2 blocks from the target's eyes so every
 * shot flies the 2-tick minimum; the drone's own ticks drive them. The helmet keeps the drone idle.
 */
class BigDroneFlameRuntimeTest {
	@Test
	void aBurstIsFourShotsThreeTicksApartAndStopsWhenItsTargetDies() {
		TestWorld world = new TestWorld(8);
		ServerPlayer target = world.player(0.5, 64, 0.5);
		target.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
		BigDroneEntity drone = world.spawn(ModEntities.BIG_DRONE, 0.5, 70, 10.5, 180);
		int[] flames = {0};
		world.level.addListener(new ServerLevel.Listener() {
			@Override
			public void particlesSent(ParticleOptions type, int count) {
				flames[0] += type == ParticleTypes.FLAME ? 1 : 0;
			}
		});
		Vec3 eye = new Vec3(target.getX(), target.getEyeY(), target.getZ());

		BigDroneFlameRuntime.beginBurst(world.level, drone, target, 0, eye.add(-2, 0, 0), eye.add(2, 0, 0));
		List<Integer> hitTicks = new ArrayList<>();
		for (int tick = 1; tick <= 25; tick++) {
			int before = world.damageToPlayers.size();
			world.tick(1);
			if (world.damageToPlayers.size() > before) {
				hitTicks.add(tick);
			}
		}
		assertEquals(List.of(2.5F, 2.5F, 2.5F, 2.5F), world.damageToPlayers);
		int first = hitTicks.get(0);
		assertEquals(List.of(first, first + 3, first + 6, first + 9), hitTicks);

		target.setHealth(2.0F);
		BigDroneFlameRuntime.beginBurst(world.level, drone, target, 0, eye.add(-2, 0, 0), eye.add(2, 0, 0));
		assertTrue(world.tickUntil(5, () -> !target.isAlive()));
		int flamesAtDeath = flames[0];
		assertTrue(flamesAtDeath > 0);
		world.tick(15);
		assertEquals(flamesAtDeath, flames[0], "shots went on after the target died");
	}

	/** A drone killed before its burst ends never ticks again; once it is collected, the burst must not keep its target. */
	@Test
	void theBurstOfAGoneDroneReleasesItsTarget() {
		TestWorld world = new TestWorld(8);
		WeakReference<ServerPlayer> target = targetOfABurstFromAKilledDrone(world);
		// A big drone that is still there goes on using the bursts' runtime.
		world.spawn(ModEntities.BIG_DRONE, 0.5, 70, 10.5, 180);
		assertTrue(world.released(target), "the gone drone's burst still holds its target");
	}

	private static WeakReference<ServerPlayer> targetOfABurstFromAKilledDrone(TestWorld world) {
		ServerPlayer target = world.player(0.5, 64, 0.5);
		BigDroneEntity drone = world.spawn(ModEntities.BIG_DRONE, 0.5, 70, 10.5, 180);
		Vec3 eye = new Vec3(target.getX(), target.getEyeY(), target.getZ());
		BigDroneFlameRuntime.beginBurst(world.level, drone, target, 0, eye.add(-2, 0, 0), eye.add(2, 0, 0));
		return world.remove(target, drone);
	}
}
