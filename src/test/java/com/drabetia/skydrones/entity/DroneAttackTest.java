package com.drabetia.skydrones.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.drabetia.skydrones.TestWorld;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Each drone type attacks a player in the open in front of it, and leaves hidden players alone. */
class DroneAttackTest {
	/** Hits on players, as "victim id by attacker id". */
	private static List<String> hits(TestWorld world) {
		List<String> hits = new ArrayList<>();
		world.level.addListener(new ServerLevel.Listener() {
			@Override
			public void damaged(LivingEntity victim, DamageSource source, float amount, float healthLeft) {
				if (victim instanceof ServerPlayer) {
					hits.add(victim.getId() + " by " + (source.getEntity() == null ? null : source.getEntity().getId()));
				}
			}
		});
		return hits;
	}

	/** A drone 10 blocks north of the origin, facing south toward the players (Model A on the ground). */
	private static Entity droneFacingOrigin(TestWorld world, String type, double x) {
		double y = type.equals("model_a_drone") ? 64.3 : 66.0;
		return world.spawn(BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.fromNamespaceAndPath("skydrones", type)), x, y, -9.5, 0.0F);
	}

	@ParameterizedTest
	@ValueSource(strings = {"spherical_drone", "model2_drone", "model_a_drone", "big_drone", "model3_drone"})
	void attacksAPlayerInFrontOfIt(String type) {
		TestWorld world = new TestWorld(24);
		List<String> hits = hits(world);
		ServerPlayer player = world.player(0.5, 64, 0.5);
		Entity drone = droneFacingOrigin(world, type, 0.5);
		// A few rerolled waits are likely; 2000 ticks leave room for ~30 of them.
		String expected = player.getId() + " by " + drone.getId();
		assertTrue(world.tickUntil(2000, () -> hits.contains(expected)), type + " never hurt the player: " + hits);
	}

	/**
	 * Every drone type has its own copy of the same rules: an iron helmet, an iron block in a hand,
	 * tall grass at the feet, or crouching farther than 4 blocks hides a player. Three drones face
	 * three such players ~10 blocks off and a crouching one 22 off; nobody is hurt.
	 */
	@ParameterizedTest
	@ValueSource(strings = {"spherical_drone", "model2_drone", "model_a_drone", "big_drone", "model3_drone"})
	void leavesHiddenPlayersAlone(String type) {
		TestWorld world = new TestWorld(24);
		List<String> hits = hits(world);
		world.player(-5.5, 64, 0.5).setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
		world.player(-1.5, 64, 0.5).setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_BLOCK));
		world.level.setBlock(new BlockPos(2, 64, 0), Blocks.TALL_GRASS);
		world.player(2.5, 64, 0.5);
		world.player(0.5, 64, 12.5).setCrouching(true);
		for (double x : new double[] {-4, 0.5, 5}) {
			droneFacingOrigin(world, type, x);
		}
		// A drone may rightly shoot the crouching player from within 4 blocks, but flying the 18
		// blocks there (0.19 a tick at most), locking on (20+ ticks) and charging (28+) take over
		// 140 ticks, as does that for drones spawning at tick 120. A drone that saw any of the
		// players would have fired by then in ~19 of 20 cases; one of three almost always does.
		world.tick(140);
		assertEquals(List.of(), hits, type);
	}
}
