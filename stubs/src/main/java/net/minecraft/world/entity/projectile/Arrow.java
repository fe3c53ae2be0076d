// Plain stand-in for the game's class, written from the mod's calls; not Minecraft code.
package net.minecraft.world.entity.projectile;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * An arrow: each tick it flies by its velocity, hurts the first living entity (not its owner, not a
 * spectator) whose box its path enters, for ceil(speed * 2) (a full bow shot at 3 blocks/tick does
 * 6), and is then discarded; it is also discarded when its path hits a solid block or when it falls
 * below y -128. Otherwise velocity gets drag 0.99 then gravity 0.05.
 */
public class Arrow extends Entity {
	private Entity owner;

	public Arrow(EntityType<? extends Arrow> type, Level level) {
		super(type, level);
	}

	/** An arrow at the owner's eyes (0.1 below), not yet moving; call shoot, then addFreshEntity. */
	public Arrow(Level level, LivingEntity owner) {
		this(EntityType.ARROW, level);
		this.owner = owner;
		if (owner != null) {
			this.setPos(owner.getX(), owner.getEyeY() - 0.1D, owner.getZ());
		}
	}

	/** The shooter, or null. */
	public Entity getOwner() {
		return this.owner;
	}

	/** Sets the velocity toward that point at that speed (blocks per tick), and faces it. */
	public void shoot(Vec3 target, double speed) {
		Vec3 velocity = target.subtract(this.position()).normalize().scale(speed);
		this.setDeltaMovement(velocity);
		this.setYRot((float) Math.toDegrees(Math.atan2(-velocity.x, velocity.z)));
		this.setXRot((float) Math.toDegrees(Math.atan2(-velocity.y, Math.sqrt(velocity.horizontalDistanceSqr()))));
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
	}

	@Override
	public void tick() {
		Vec3 velocity = this.getDeltaMovement();
		Vec3 from = this.position();
		Vec3 to = from.add(velocity);
		if (this.level() instanceof ServerLevel level) {
			BlockHitResult blockHit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
			Vec3 end = blockHit.getLocation();
			LivingEntity victim = null;
			double bestT = Double.MAX_VALUE;
			AABB sweep = new AABB(from.x, from.y, from.z, end.x, end.y, end.z).inflate(1.0D);
			for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, sweep)) {
				if (entity == this.owner || !entity.isAlive() || entity.isSpectator()) {
					continue;
				}
				double t = entryT(from, end, entity.getBoundingBox());
				if (t >= 0.0D && t < bestT) {
					bestT = t;
					victim = entity;
				}
			}
			if (victim != null) {
				Vec3 hit = from.add(end.subtract(from).scale(bestT));
				this.setPos(hit.x, hit.y, hit.z);
				victim.hurtServer(level, this.damageSources().arrow(this, this.owner), (float) Math.ceil(velocity.length() * 2.0D - 1.0E-9D));
				this.discard();
				return;
			}
			if (blockHit.getBlockPos() != null) {
				this.setPos(end.x, end.y, end.z);
				this.setDeltaMovement(Vec3.ZERO);
				this.discard();
				return;
			}
		}
		this.setPos(to.x, to.y, to.z);
		this.setDeltaMovement(velocity.scale(0.99D).add(0.0D, -0.05D, 0.0D));
		if (this.getY() < -128.0D) {
			this.discard();
		}
	}

	/** Where along a..b (0..1) the segment enters the box, 0 if it starts inside, -1 if it misses. */
	private static double entryT(Vec3 a, Vec3 b, AABB box) {
		double[] origin = {a.x, a.y, a.z};
		double[] dir = {b.x - a.x, b.y - a.y, b.z - a.z};
		double[] lo = {box.minX, box.minY, box.minZ};
		double[] hi = {box.maxX, box.maxY, box.maxZ};
		double tMin = 0.0D;
		double tMax = 1.0D;
		for (int i = 0; i < 3; i++) {
			if (Math.abs(dir[i]) < 1.0E-12D) {
				if (origin[i] < lo[i] || origin[i] > hi[i]) {
					return -1.0D;
				}
			} else {
				double t1 = (lo[i] - origin[i]) / dir[i];
				double t2 = (hi[i] - origin[i]) / dir[i];
				tMin = Math.max(tMin, Math.min(t1, t2));
				tMax = Math.min(tMax, Math.max(t1, t2));
				if (tMin > tMax) {
					return -1.0D;
				}
			}
		}
		return tMin;
	}
}
