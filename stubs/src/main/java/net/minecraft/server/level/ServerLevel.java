// Plain stand-in for the game's class, written from the mod's calls; not Minecraft code.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A server world: blocks in a map (air where none is set), entities in a list, a game clock.
 * tick(): every entity not removed gets tickCount++ then tick() (a snapshot, so entities added
 * meanwhile wait for the next tick); removed entities are dropped (and reported); the game time
 * advances by 1; then END_LEVEL_TICK fires, so listeners see the new time (the first tick fires
 * with game time 1, and the spawner's "% 120 == 0" runs on ticks 120, 240, ...).
 */
public class ServerLevel extends Level {
	/** What getHeight returns for a column with no motion-blocking block. */
	public static final int MIN_Y = -64;

	private final Map<BlockPos, BlockState> blocks = new HashMap<>();
	/** Per column: {lowest Y ever set, first Y above the top motion-blocking block or MIN_VALUE}. */
	private final Map<Long, int[]> columns = new HashMap<>();
	private final Map<Integer, Entity> entities = new LinkedHashMap<>();
	private final List<ServerPlayer> players = new ArrayList<>();
	private final List<Listener> listeners = new ArrayList<>();
	private long gameTime;

	public ServerLevel() {
	}

	/** Whoever watches the level; every method has a no-op default. */
	public interface Listener {
		default void soundPlayed(Entity source, SoundEvent sound, double x, double y, double z) {}
		/** count as passed to sendParticles (0 means one particle with a velocity). */
		default void particlesSent(ParticleOptions type, int count) {}
		default void entityAdded(Entity entity) {}
		default void entityRemoved(Entity entity) {}
		default void damaged(LivingEntity victim, DamageSource source, float amount, float healthLeft) {}
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	public List<Listener> listeners() {
		return Collections.unmodifiableList(listeners);
	}

	// ---- blocks ----

	/** Places the block's state (air clears the position). True if it changed. */
	public boolean setBlock(BlockPos pos, Block block) {
		BlockState state = block.defaultBlockState();
		BlockState old = state.isAir() ? blocks.remove(pos) : blocks.put(pos.immutable(), state);
		if ((old == null ? Blocks.AIR.defaultBlockState() : old) == state) {
			return false;
		}
		long key = columnKey(pos.getX(), pos.getZ());
		int[] column = columns.computeIfAbsent(key, k -> new int[] {pos.getY(), Integer.MIN_VALUE});
		column[0] = Math.min(column[0], pos.getY());
		if (blocksHeightmap(state)) {
			column[1] = Math.max(column[1], pos.getY() + 1);
		} else if (column[1] == pos.getY() + 1) {
			column[1] = Integer.MIN_VALUE;
			for (int y = pos.getY() - 1; y >= column[0]; y--) {
				if (blocksHeightmap(getBlockState(new BlockPos(pos.getX(), y, pos.getZ())))) {
					column[1] = y + 1;
					break;
				}
			}
		}
		return true;
	}

	private static long columnKey(int x, int z) {
		return ((long) x << 32) | (z & 0xFFFFFFFFL);
	}

	private static boolean blocksHeightmap(BlockState state) {
		return state.blocksMotion() || !state.getFluidState().isEmpty();
	}

	@Override
	public BlockState getBlockState(BlockPos pos) {
		BlockState state = blocks.get(pos);
		return state != null ? state : Blocks.AIR.defaultBlockState();
	}

	public boolean isEmptyBlock(BlockPos pos) {
		return getBlockState(pos).isAir();
	}

	public FluidState getFluidState(BlockPos pos) {
		return getBlockState(pos).getFluidState();
	}

	/** First Y above the highest solid or fluid block of the column, or MIN_Y if there is none. */
	@Override
	public int getHeight(Heightmap.Types type, int x, int z) {
		int[] column = columns.get(columnKey(x, z));
		return column == null || column[1] == Integer.MIN_VALUE ? MIN_Y : column[1];
	}

	/**
	 * A ray through block cells from the context's from to its to point: solid blocks are full
	 * cubes, plants and fluids are ignored. A ray starting inside a solid block hits at its start.
	 * On a miss the location is the to point itself.
	 */
	public BlockHitResult clip(ClipContext context) {
		Vec3 from = context.getFrom();
		Vec3 to = context.getTo();
		double dx = to.x - from.x;
		double dy = to.y - from.y;
		double dz = to.z - from.z;
		if (!Double.isFinite(dx + dy + dz + from.x + from.y + from.z)) {
			return new BlockHitResult(to, null);
		}
		int x = (int) Math.floor(from.x);
		int y = (int) Math.floor(from.y);
		int z = (int) Math.floor(from.z);
		if (getBlockState(new BlockPos(x, y, z)).blocksMotion()) {
			return new BlockHitResult(from, new BlockPos(x, y, z));
		}
		int stepX = dx > 0 ? 1 : dx < 0 ? -1 : 0;
		int stepY = dy > 0 ? 1 : dy < 0 ? -1 : 0;
		int stepZ = dz > 0 ? 1 : dz < 0 ? -1 : 0;
		double deltaX = stepX != 0 ? 1.0D / Math.abs(dx) : Double.POSITIVE_INFINITY;
		double deltaY = stepY != 0 ? 1.0D / Math.abs(dy) : Double.POSITIVE_INFINITY;
		double deltaZ = stepZ != 0 ? 1.0D / Math.abs(dz) : Double.POSITIVE_INFINITY;
		double maxX = stepX > 0 ? (x + 1 - from.x) / dx : stepX < 0 ? (from.x - x) / -dx : Double.POSITIVE_INFINITY;
		double maxY = stepY > 0 ? (y + 1 - from.y) / dy : stepY < 0 ? (from.y - y) / -dy : Double.POSITIVE_INFINITY;
		double maxZ = stepZ > 0 ? (z + 1 - from.z) / dz : stepZ < 0 ? (from.z - z) / -dz : Double.POSITIVE_INFINITY;
		while (true) {
			double t;
			if (maxX <= maxY && maxX <= maxZ) {
				t = maxX;
				x += stepX;
				maxX += deltaX;
			} else if (maxY <= maxZ) {
				t = maxY;
				y += stepY;
				maxY += deltaY;
			} else {
				t = maxZ;
				z += stepZ;
				maxZ += deltaZ;
			}
			if (t > 1.0D) {
				return new BlockHitResult(to, null);
			}
			BlockPos pos = new BlockPos(x, y, z);
			if (getBlockState(pos).blocksMotion()) {
				return new BlockHitResult(new Vec3(from.x + dx * t, from.y + dy * t, from.z + dz * t), pos);
			}
		}
	}

	// ---- entities ----

	/** Adds a new entity of this level; ServerPlayers also join players(). False if removed or already here. */
	public boolean addFreshEntity(Entity entity) {
		if (entity.isRemoved() || entity.level() != this || entities.containsKey(entity.getId())) {
			return false;
		}
		entities.put(entity.getId(), entity);
		if (entity instanceof ServerPlayer player) {
			players.add(player);
		}
		for (Listener listener : listeners) {
			listener.entityAdded(entity);
		}
		return true;
	}

	/** Every player in the level, spectators and dead ones included (not discarded ones). */
	public List<ServerPlayer> players() {
		return Collections.unmodifiableList(players);
	}

	/** Entities of that class (subclasses included) whose box intersects the area, removed ones excluded. */
	public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area) {
		List<T> result = new ArrayList<>();
		for (Entity entity : entities.values()) {
			if (!entity.isRemoved() && type.isInstance(entity) && entity.getBoundingBox().intersects(area)) {
				result.add(type.cast(entity));
			}
		}
		return result;
	}

	/** All entities not removed, in the order they were added. */
	public List<Entity> getAllEntities() {
		List<Entity> result = new ArrayList<>();
		for (Entity entity : entities.values()) {
			if (!entity.isRemoved()) {
				result.add(entity);
			}
		}
		return result;
	}

	/** The entity with that id, or null (also when removed). */
	public Entity getEntity(int id) {
		Entity entity = entities.get(id);
		return entity == null || entity.isRemoved() ? null : entity;
	}

	/** Reports the particles to the listeners; returns count. */
	public <T extends ParticleOptions> int sendParticles(T type, boolean overrideLimiter, boolean alwaysShow, double x, double y, double z,
			int count, double xDist, double yDist, double zDist, double speed) {
		for (Listener listener : listeners) {
			listener.particlesSent(type, count);
		}
		return count;
	}

	// ---- time ----

	public long getGameTime() {
		return gameTime;
	}

	public void setGameTime(long gameTime) {
		this.gameTime = gameTime;
	}

	public void tick() {
		for (Entity entity : new ArrayList<>(entities.values())) {
			if (!entity.isRemoved()) {
				entity.tickCount++;
				entity.tick();
			}
		}
		List<Entity> removed = new ArrayList<>();
		entities.values().removeIf(entity -> entity.isRemoved() && removed.add(entity));
		players.removeIf(Entity::isRemoved);
		for (Entity entity : removed) {
			for (Listener listener : listeners) {
				listener.entityRemoved(entity);
			}
		}
		gameTime++;
		ServerTickEvents.END_LEVEL_TICK.invoker().onEndTick(this);
	}
}
