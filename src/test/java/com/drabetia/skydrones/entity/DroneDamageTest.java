package com.drabetia.skydrones.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabetia.skydrones.TestWorld;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Arrows against a drone's motors and body. The archers wear iron helmets, so drones don't fight back. */
class DroneDamageTest {
	private static ServerPlayer archer(TestWorld world) {
		ServerPlayer player = world.player(0.5, 64, 0.5);
		player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
		return player;
	}

	/** Shoots straight up at the point from `below` blocks under it (just under a full bow, so 6 damage). */
	private static Arrow shootUpAt(TestWorld world, ServerPlayer archer, Vec3 point, double below) {
		archer.setPos(point.x, point.y - below - (archer.getEyeY() - archer.getY() - 0.1), point.z);
		Arrow arrow = new Arrow(world.level, archer);
		arrow.shoot(point, 2.9);
		world.level.addFreshEntity(arrow);
		return arrow;
	}

	/** Where the spherical drone's motor sits: 0 and 1 forward, 0 and 2 on the negative side of (cos yaw, 0, sin yaw). */
	private static Vec3 motor(SphericalDroneEntity drone, int motor) {
		double yaw = Math.toRadians(drone.getYRot());
		Vec3 forward = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
		Vec3 side = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
		return drone.position().add(0, 0.99, 0)
			.add(side.scale(motor == 0 || motor == 2 ? -1.16 : 1.16))
			.add(forward.scale(motor < 2 ? 1.16 : -1.16));
	}

	@Test
	void arrowsDamageThenDestroyEachMotorAndTheDroneFalls() {
		TestWorld world = new TestWorld(16);
		SphericalDroneEntity drone = world.spawn(ModEntities.SPHERICAL_DRONE, 0.5, 70, 0.5, 0);
		ServerPlayer archer = archer(world);
		int expected = 0;
		for (int motor = 0; motor < 4; motor++) {
			for (int state = 1; state <= 2; state++) {
				int before = drone.getMotorStateMask() & 0xFF;
				// From half a block under the motor the drone sees it on its next tick, before it turns.
				shootUpAt(world, archer, motor(drone, motor), 0.5);
				world.tickUntil(4, () -> (drone.getMotorStateMask() & 0xFF) != before);
				expected = expected & ~(3 << 2 * motor) | state << 2 * motor;
				assertEquals(Integer.toHexString(expected), Integer.toHexString(drone.getMotorStateMask() & 0xFF), "motor " + motor);
				assertEquals(20.0F, drone.getHealth());
			}
		}
		assertTrue(world.tickUntil(100, drone::onGround), "never landed: " + drone);
		assertEquals(64.0, drone.getY(), 1.0E-6);
		assertTrue(drone.isAlive());
	}

	@Test
	void bodyArrowsHitAQuarterHarderAndKillTheDrone() {
		TestWorld world = new TestWorld(8);
		Model3DroneEntity drone = world.spawn(ModEntities.MODEL3_DRONE, 0.5, 67, 0.5, 0);
		ServerPlayer archer = archer(world);
		// A sword hit is not raised.
		drone.hurtServer(world.level, drone.damageSources().playerAttack(archer), 4.0F);
		assertEquals(12.0F, drone.getHealth());
		Arrow first = shootUpAt(world, archer, drone.position().add(0, 0.29, 0), 1.5);
		assertTrue(world.tickUntil(3, first::isRemoved));
		assertEquals(4.5F, drone.getHealth());
		assertTrue(world.sounds.contains("drone_hurt"), world.sounds.toString());
		assertFalse(world.sounds.contains("drone_death"));
		Arrow second = shootUpAt(world, archer, drone.position().add(0, 0.29, 0), 1.5);
		assertTrue(world.tickUntil(3, second::isRemoved));
		assertFalse(drone.isAlive());
		assertTrue(world.sounds.contains("drone_death"), world.sounds.toString());
		assertTrue(world.removed.contains(drone));
		assertNull(world.level.getEntity(drone.getId()));
	}
}
