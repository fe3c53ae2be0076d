package com.drabetia.skydrones;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.fabricmc.loader.Entrypoints;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;

/**
 * The mod as the game joins it: fabric.mod.json's entrypoints run once, then each test builds a
 * level with a stone floor at y = 63 and records what happens in it.
 */
public final class TestWorld implements ServerLevel.Listener {
	public final ServerLevel level = new ServerLevel();
	public final List<String> sounds = new ArrayList<>();
	public final List<Float> damageToPlayers = new ArrayList<>();
	public final List<Entity> removed = new ArrayList<>();

	public TestWorld(int floorRadius) {
		Entrypoints.load();
		for (int x = -floorRadius; x <= floorRadius; x++) {
			for (int z = -floorRadius; z <= floorRadius; z++) {
				level.setBlock(new BlockPos(x, 63, z), Blocks.STONE);
			}
		}
		level.addListener(this);
	}

	public ServerPlayer player(double x, double y, double z) {
		ServerPlayer player = new ServerPlayer(level);
		player.setPos(x, y, z);
		level.addFreshEntity(player);
		return player;
	}

	/** Adds a drone facing the given yaw (0 faces +Z, 180 faces -Z). */
	public <T extends Entity> T spawn(EntityType<T> type, double x, double y, double z, float yaw) {
		T entity = type.create(level);
		entity.setPos(x, y, z);
		entity.setYRot(yaw);
		level.addFreshEntity(entity);
		return entity;
	}

	/** Ticks until the condition holds, at most maxTicks; true if it held. */
	public boolean tickUntil(int maxTicks, BooleanSupplier condition) {
		for (int i = 0; i < maxTicks; i++) {
			level.tick();
			if (condition.getAsBoolean()) {
				return true;
			}
		}
		return false;
	}

	public void tick(int ticks) {
		tickUntil(ticks, () -> false);
	}

	/**
	 * Removes the entities from the level and from this record, and returns a weak reference to
	 * the first, for released.
	 */
	public <T extends Entity> WeakReference<T> remove(T watched, Entity... others) {
		watched.discard();
		for (Entity other : others) {
			other.discard();
		}
		level.tick();
		removed.clear();
		return new WeakReference<>(watched);
	}

	/** Collects garbage and ticks until the referent is gone, at most 20 times; true if it went. */
	public boolean released(WeakReference<?> reference) {
		for (int i = 0; i < 20 && reference.get() != null; i++) {
			System.gc();
			level.tick();
		}
		return reference.get() == null;
	}

	@Override
	public void soundPlayed(Entity source, SoundEvent sound, double x, double y, double z) {
		sounds.add(sound.location().getPath());
	}

	@Override
	public void damaged(LivingEntity victim, DamageSource source, float amount, float healthLeft) {
		if (victim instanceof ServerPlayer) {
			damageToPlayers.add(amount);
		}
	}

	@Override
	public void entityRemoved(Entity entity) {
		removed.add(entity);
	}
}
