// Plain stand-in for the game's class, written from the mod's calls; not Minecraft code.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Something in a level: position (feet), rotation, velocity and a box of the type's size.
 * tick() moves by the velocity with collision against solid blocks (Y, then X, then Z), then adds
 * gravity (0.08 living, 0.04 other) unless no-gravity is set, then drag (horizontal 0.91, or 0.546
 * on the ground; vertical 0.98).
 */
public abstract class Entity implements SyncedDataHolder {
	private static final double EPS = 1.0E-7D;
	private static final DamageSources DAMAGE_SOURCES = new DamageSources();
	private static int nextId = 1;

	private final int id = nextId++;
	private final EntityType<?> type;
	private final Level level;
	private double x, y, z;
	private float yRot, xRot;
	private Vec3 deltaMovement = Vec3.ZERO;
	private boolean onGround;
	private boolean noGravity;
	private boolean removed;
	public int tickCount;
	protected final SynchedEntityData entityData;

	protected Entity(EntityType<?> type, Level level) {
		this.type = type;
		this.level = level;
		SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
		this.defineSynchedData(builder);
		this.entityData = builder.build();
	}

	protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

	public void tick() {
		Vec3 v = this.deltaMovement;
		AABB box = this.getBoundingBox();
		double dy = this.collide(box, 1, v.y);
		box = box.move(0.0D, dy, 0.0D);
		double dx = this.collide(box, 0, v.x);
		box = box.move(dx, 0.0D, 0.0D);
		double dz = this.collide(box, 2, v.z);
		this.setPos(this.x + dx, this.y + dy, this.z + dz);
		this.onGround = v.y < 0.0D && dy != v.y;
		double vx = dx != v.x ? 0.0D : v.x;
		double vy = dy != v.y ? 0.0D : v.y;
		double vz = dz != v.z ? 0.0D : v.z;
		if (!this.noGravity) {
			vy -= this instanceof LivingEntity ? 0.08D : 0.04D;
		}
		double friction = this.onGround ? 0.546D : 0.91D;
		this.deltaMovement = new Vec3(vx * friction, vy * 0.98D, vz * friction);
	}

	/** How far the box can move by d along axis (0 x, 1 y, 2 z) before a solid block stops it. */
	private double collide(AABB box, int axis, double d) {
		if (d == 0.0D) {
			return 0.0D;
		}
		double[] min = {box.minX, box.minY, box.minZ};
		double[] max = {box.maxX, box.maxY, box.maxZ};
		int[] lo = new int[3];
		int[] hi = new int[3];
		for (int a = 0; a < 3; a++) {
			double from = min[a] + (a == axis && d < 0.0D ? d : 0.0D);
			double to = max[a] + (a == axis && d > 0.0D ? d : 0.0D);
			lo[a] = (int) Math.floor(from);
			hi[a] = (int) Math.ceil(to) - 1;
		}
		double result = d;
		for (int bx = lo[0]; bx <= hi[0]; bx++) {
			for (int by = lo[1]; by <= hi[1]; by++) {
				for (int bz = lo[2]; bz <= hi[2]; bz++) {
					int[] cell = {bx, by, bz};
					boolean overlapsOthers = true;
					for (int a = 0; a < 3; a++) {
						if (a != axis && !(cell[a] < max[a] - EPS && cell[a] + 1 > min[a] + EPS)) {
							overlapsOthers = false;
						}
					}
					if (!overlapsOthers || !this.level.getBlockState(new BlockPos(bx, by, bz)).blocksMotion()) {
						continue;
					}
					if (d > 0.0D && cell[axis] >= max[axis] - EPS) {
						result = Math.min(result, cell[axis] - max[axis]);
					} else if (d < 0.0D && cell[axis] + 1 <= min[axis] + EPS) {
						result = Math.max(result, cell[axis] + 1 - min[axis]);
					}
				}
			}
		}
		return d > 0.0D ? Math.max(0.0D, result) : Math.min(0.0D, result);
	}

	public Level level() { return this.level; }
	public EntityType<?> getType() { return this.type; }
	public int getId() { return this.id; }

	public double getX() { return this.x; }
	public double getY() { return this.y; }
	public double getZ() { return this.z; }

	/** Feet Y plus eye height, 0.85 of the box height. */
	public double getEyeY() {
		return this.y + this.type.height * 0.85D;
	}

	public Vec3 position() { return new Vec3(this.x, this.y, this.z); }
	public BlockPos blockPosition() { return BlockPos.containing(this.x, this.y, this.z); }

	public void setPos(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/** The box of the type's size, centred on x/z, minY at the feet. */
	public AABB getBoundingBox() {
		double half = this.type.width / 2.0D;
		return new AABB(this.x - half, this.y, this.z - half, this.x + half, this.y + this.type.height, this.z + half);
	}

	public Vec3 getDeltaMovement() { return this.deltaMovement; }
	public void setDeltaMovement(Vec3 velocity) { this.deltaMovement = velocity; }
	public void setDeltaMovement(double x, double y, double z) { this.deltaMovement = new Vec3(x, y, z); }

	public float getYRot() { return this.yRot; }
	public float getXRot() { return this.xRot; }
	public void setYRot(float degrees) { this.yRot = degrees; }
	public void setXRot(float degrees) { this.xRot = degrees; }

	/** Unit view vector: yaw 0 faces +Z, positive pitch looks down. */
	public Vec3 getLookAngle() {
		double yaw = Math.toRadians(this.yRot);
		double pitch = Math.toRadians(this.xRot);
		return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
	}

	public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
	public boolean onGround() { return this.onGround; }

	/** Reports the sound at the entity to the level's listeners. */
	public void playSound(SoundEvent sound, float volume, float pitch) {
		if (this.level instanceof ServerLevel server) {
			for (ServerLevel.Listener listener : server.listeners()) {
				listener.soundPlayed(this, sound, this.x, this.y, this.z);
			}
		}
	}

	public DamageSources damageSources() { return DAMAGE_SOURCES; }

	public boolean isAlive() { return !this.removed; }
	public boolean isSpectator() { return false; }
	public boolean isCrouching() { return false; }

	/** Removes the entity; its level drops it at the end of the entity pass of its tick. */
	public void discard() { this.removed = true; }
	public boolean isRemoved() { return this.removed; }

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + "#" + this.id + String.format(java.util.Locale.ROOT, "[%.2f, %.2f, %.2f]", this.x, this.y, this.z);
	}
}
