package com.drabetia.skydrones.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.drabetia.skydrones.TestWorld;
import com.drabetia.skydrones.entity.Model2DroneEntity;
import com.drabetia.skydrones.entity.ModelADroneEntity;
import com.drabetia.skydrones.entity.SphericalDroneEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Natural spawning, driven by the END_LEVEL_TICK hook the mod registers. */
class DroneSpawnerTest {
	private final TestWorld world = new TestWorld(40);
	/** Each entity added to the level, with where it appeared. */
	private final List<Spawn> added = new ArrayList<>();
	private final ServerPlayer player = world.player(0.5, 64, 0.5);

	DroneSpawnerTest() {
		// A player in an iron helmet is left alone, so the drones only wander.
		player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
		world.level.addListener(new ServerLevel.Listener() {
			@Override
			public void entityAdded(Entity entity) {
				added.add(new Spawn(entity, entity.position()));
			}
		});
	}

	/** One level tick that ends on the next spawn check (game time a multiple of 120). */
	private void tickToNextCheck() {
		world.level.setGameTime((world.level.getGameTime() / 120 + 1) * 120 - 1);
		world.level.tick();
	}

	private int near(Class<? extends Entity> type, double reach) {
		return world.level.getEntitiesOfClass(type, player.getBoundingBox().inflate(reach)).size();
	}

	private record Spawn(Entity drone, Vec3 at) {
	}

	@Test
	void dronesAppearAroundAPlayerWithinTheNearbyCaps() {
		// A Model A try comes on 7.6% of checks (18% x 42%): missing all 250 has odds ~3e-9. In 250
		// ticks no drone (0.19 a tick at most) can leave a cap's box and come back in.
		for (int check = 0; check < 250; check++) {
			tickToNextCheck();
			assertTrue(near(SphericalDroneEntity.class, 72) <= 4, "spherical cap");
			assertTrue(near(Model2DroneEntity.class, 88) <= 1, "Model2 cap");
			assertTrue(near(ModelADroneEntity.class, 54) <= 2, "Model A cap");
		}
		assertTrue(added.stream().anyMatch(s -> s.drone instanceof SphericalDroneEntity), "no spherical drone");
		assertTrue(added.stream().anyMatch(s -> s.drone instanceof ModelADroneEntity), "no Model A drone");
		for (Spawn spawn : added) {
			double out = Math.hypot(spawn.at.x - 0.5, spawn.at.z - 0.5);
			double up = spawn.at.y - 64;
			if (spawn.drone instanceof SphericalDroneEntity) {
				assertTrue(out > 16 - 1e-6 && out < 34 + 1e-6 && up > 4.5 - 1e-6 && up < 13.5 + 1e-6, "spherical in the air at " + spawn.at);
			} else if (spawn.drone instanceof ModelADroneEntity) {
				assertTrue(out > 10 - 1e-6 && out < 26 + 1e-6 && Math.abs(up - 0.3) < 1e-6, "Model A on the ground at " + spawn.at);
			}
		}
	}

	@Test
	void noDroneAppearsWithin30BlocksOfALightningRod() {
		world.level.setBlock(new BlockPos(1, 64, 0), Blocks.LIGHTNING_ROD.asList().get(0));
		for (int check = 0; check < 250; check++) {
			tickToNextCheck();
		}
		// Unprotected, any Model A (10-26 out) would land within 30. The rule is measured between
		// block centres, so a drone may sit up to ~0.87 closer.
		for (Spawn spawn : added) {
			assertTrue(Math.sqrt(spawn.at.distanceToSqr(new Vec3(1.5, 64.5, 0.5))) > 30 - 0.87, "too close to the rod: " + spawn.at);
		}
	}

	/** Checks run only on the 120-tick beat, and never for spectators. */
	@Test
	void noSpawnCheckOffTheBeatOrForSpectators() {
		for (int cycle = 0; cycle < 40; cycle++) {
			world.level.setGameTime(cycle * 120L);
			world.tick(119);
		}
		player.setSpectator(true);
		for (int check = 0; check < 100; check++) {
			tickToNextCheck();
		}
		assertEquals(List.of(), added);
	}
}
