/*
 * Runs a flying drone mob whose server-side AI idles, searches, orbits a player and fires charged
 * shots, and whose four motors can be shot out one by one. Each tick, `tick` sets gravity from the
 * number of working motors and then stops on the client. On the server it advances the scan
 * visual, checks arrows against the motors and calls the projectile and damaged-flight helpers. It
 * then picks exactly one behaviour: falling once every motor is gone, steering away from lightning
 * rods, searching, idle wandering, or orbiting and charging at a target. Movement goes through
 * `steerToward`, which weakens as motors fail. The synched values for charge, combat, motor states
 * and scan are written here and read through the public getters.
 */
package com.drabetia.skydrones.entity;

import com.drabetia.skydrones.sound.ModSounds;
import com.drabetia.skydrones.world.LightningRodAvoidance;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class Model3DroneEntity extends PathfinderMob
{
    /**
     * The squared form lets every range test compare squared distances without a square root; 26
     * squared is 676.
     */
    private static final double DETECTION_RANGE            = 26.0;
    private static final double DETECTION_RANGE_SQR        = DETECTION_RANGE * DETECTION_RANGE;
    /**
     * Crouching players are only picked up by fresh detection within 4 blocks (16 squared).
     */
    private static final double SNEAK_EMERGENCY_RANGE_SQR  = 4.0 * 4.0;
    private static final double ORBIT_RADIUS               = 6.9;
    /**
     * Threshold for the dot product of the drone's facing and the direction to a player's eyes,
     * which gives a half-angle of about 79.6 degrees on each side of forward.
     */
    private static final double VISION_CONE_COS            = 0.18;
    private static final int    MIN_CHARGE_TICKS           = 34;
    private static final int    MAX_CHARGE_TICKS           = 50;
    /**
     * During the last seven ticks of a charge, the lock beam is drawn and the lock sound plays.
     */
    private static final int    LOCK_TICKS                 = 7;
    private static final int    ABORT_COOLDOWN             = 18;
    /**
     * Number of ticks a search lasts after an alert, counted down once per server tick.
     */
    private static final int    SEARCH_ALERT_TICKS         = 240;
    /**
     * Used as the box inflation when alerts are broadcast, and as a spherical radius when an
     * alerted drone re-finds its player.
     */
    private static final double SEARCH_ALERT_RADIUS        = 36.0;
    private static final float  MOTOR_MAX_HEALTH           = 6.0F;
    /**
     * An arrow-like hit on the body is scaled up, so 4 damage becomes 5.
     */
    private static final float  BODY_ARROW_MULTIPLIER      = 1.25F;
    /**
     * Applied to arrow speed clamped to 2–4, so one arrow deals 3 to 6 damage to a motor.
     */
    private static final float  MOTOR_ARROW_MULTIPLIER     = 1.5F;
    private static final double MOTOR_HIT_RADIUS           = 0.96;
    /**
     * `motorWorldPosition` halves these three offsets to 0.58, 0.58 and 0.495, the same values
     * passed to `DamagedFlightRuntime.tick`.
     */
    private static final double MOTOR_SIDE_OFFSET          = 1.16;
    private static final double MOTOR_FORWARD_OFFSET       = 1.16;
    private static final double MOTOR_HEIGHT               = 0.99;

    private static final DustParticleOptions SCAN_HALO_PARTICLE    = new DustParticleOptions(0xE22A18, 0.66F);
    private static final DustParticleOptions SCAN_CORE_PARTICLE    = new DustParticleOptions(0xFF5A2A, 0.36F);
    private static final DustParticleOptions SCAN_HOT_PARTICLE     = new DustParticleOptions(0xFFE0B0, 0.16F);
    private static final DustParticleOptions CHARGE_PARTICLE       = new DustParticleOptions(0xFF8A22, 0.46F);
    private static final DustParticleOptions LASER_HALO_PARTICLE   = new DustParticleOptions(0x4FB6E8, 0.48F);
    private static final DustParticleOptions LASER_CORE_PARTICLE   = new DustParticleOptions(0x78DCFF, 0.34F);
    private static final DustParticleOptions LASER_HOT_PARTICLE    = new DustParticleOptions(0xEAFBFF, 0.16F);
    private static final DustParticleOptions HOVER_JET_HALO_PARTICLE = new DustParticleOptions(0xB95A10, 0.56F);
    private static final DustParticleOptions HOVER_JET_CORE_PARTICLE = new DustParticleOptions(0x78DCFF, 0.34F);
    private static final DustParticleOptions HOVER_JET_HOT_PARTICLE  = new DustParticleOptions(0xD9F7FF, 0.17F);
    private static final DustParticleOptions MOTOR_DAMAGE_SPARK    = new DustParticleOptions(0xFF9A26, 0.28F);
    private static final DustParticleOptions MOTOR_DAMAGE_SMOKE    = new DustParticleOptions(0x55585E, 0.32F);

    /**
     * Charge progress as a percentage from 0 to 100; 0 means no charge is running.
     */
    private static final EntityDataAccessor<Integer> CHARGE_PROGRESS = SynchedEntityData.defineId(Model3DroneEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> COMBAT_ACTIVE = SynchedEntityData.defineId(Model3DroneEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * The low eight bits hold two bits per motor (0 intact, 1 damaged, 2 destroyed). Bits 8–10
     * hold the index plus one of the motor destroyed last.
     */
    private static final EntityDataAccessor<Integer> MOTOR_STATE_MASK = SynchedEntityData.defineId(Model3DroneEntity.class, EntityDataSerializers.INT);

    /**
     * Ticks left before a charge may start; this counts down only while the target is visible.
     */
    private int attackCooldown = 52;
    private int chargeTicks;
    /**
     * Length of the charge in progress, used as the denominator when the percentage is worked out.
     */
    private int currentChargeTotal = 42;
    private int lostSightTicks;
    private int wanderTicks;
    private int ambientSoundTicks = randomInt(90, 190);
    /**
     * Entity id of the player currently engaged; -1 means none.
     */
    private int lockedTargetId = -1;
    /**
     * The firing side: -1 uses only the left muzzle, 1 only the right, and 0 fires both.
     */
    private int selectedGun = 1;

    private Vec3 wanderTarget = Vec3.ZERO;
    private BlockPos avoidanceRod;
    /**
     * The random start spreads rod rescans of different drones over 25 ticks.
     */
    private int lightningRodScanTicks = randomInt(0, 25);

    /**
     * While this is positive, the drone hunts `searchTargetId` around `searchLastKnown` even if no
     * one is detected.
     */
    private int searchTicks;
    private int searchTargetId = -1;
    private Vec3 searchLastKnown = Vec3.ZERO;

    /**
     * State 1 starts at or below 2.5 health and state 2 at zero. An arrow at speed 3 deals 4.5,
     * leaving 0.5 (damaged), and a second hit destroys the motor.
     */
    private final float[] motorHealth = {5.0F,
                                         5.0F,
                                         5.0F,
                                         5.0F};

    public Model3DroneEntity(EntityType<? extends Model3DroneEntity> type, Level level)
    {
        super(type, level);
        // Starts weightless; `tick` then restores gravity once no motor is working.
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder)
    {
        // Every accessor this class reads or writes must be defined here, including the scan
        // accessors declared lower in the class.
        super.defineSynchedData(builder);
        builder.define(CHARGE_PROGRESS, 0);
        builder.define(COMBAT_ACTIVE, false);
        builder.define(MOTOR_STATE_MASK, 0);
        builder.define(SCAN_TICKS, 0);
        builder.define(SCAN_MODE, 0);
        builder.define(SCAN_LENGTH_X100, 0);
    }

    public int getChargeProgress()
    {
        return this.entityData.get(CHARGE_PROGRESS);
    }

    public boolean isCombatActive()
    {
        return this.entityData.get(COMBAT_ACTIVE);
    }

    public int getMotorStateMask()
    {
        return this.entityData.get(MOTOR_STATE_MASK);
    }

    public int getMotorState(int motor)
    {
        // Shifts two bits per motor and masks. With a mask of 36 (binary 100100), motor 1 gives 9
        // & 3 = 1 and motor 2 gives 2 & 3 = 2.
        return (this.getMotorStateMask() >> motor * 2) & 3;
    }

    /**
     * Damaged motors (state 1) still count as working; only state 2 is excluded.
     */
    public int getAliveMotorCount()
    {
        int count = 0;
        for (int motor = 0; motor < 4; motor++)
            if (this.getMotorState(motor) != 2)
                count++;
        return count;
    }

    private void setChargeProgress(int progress)
    {
        this.entityData.set(CHARGE_PROGRESS, Math.max(0, Math.min(100, progress)));
    }

    private void setCombatActive(boolean active)
    {
        this.entityData.set(COMBAT_ACTIVE, active);
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source)
    {
        return ModSounds.DRONE_HURT;
    }

    @Override
    protected SoundEvent getDeathSound()
    {
        return ModSounds.DRONE_DEATH;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage)
    {
        // Arrow-like hits are scaled before the base class applies them, so the scaled amount is
        // what actually reaches health.
        float adjustedDamage = isArrowLikeDamage(source) ? damage * BODY_ARROW_MULTIPLIER : damage;
        boolean hit = super.hurtServer(level, source, adjustedDamage);
        // Only accepted hits from a player alert the drones nearby, this one included.
        if (hit && source.getEntity() instanceof Player player)
            this.broadcastSearchAlert(level, player);
        return hit;
    }

    /**
     * Puts the drone into search mode on the player's current eye position, cancels any charge
     * without the disengage sound, and holds off the next shot for at least 18 ticks. It returns
     * without effect for players wearing an iron helmet and for dead or spectating players.
     */
    public void alertToPlayer(Player player)
    {
        if (player.getItemBySlot(EquipmentSlot.HEAD).getItem() == Items.IRON_HELMET)
            return;

        if (!player.isAlive() || player.isSpectator())
            return;

        this.searchTicks = SEARCH_ALERT_TICKS;
        this.searchTargetId = player.getId();
        this.searchLastKnown = targetEyePosition(player);
        this.setCombatActive(true);

        if (this.chargeTicks > 0)
            this.abortAttack(false);

        this.attackCooldown = Math.max(this.attackCooldown, ABORT_COOLDOWN);
    }

    private void broadcastSearchAlert(ServerLevel level, Player player)
    {
        // The box grows by 36 blocks on every side. The last loop also finds this drone, so it
        // alerts itself as well.
        AABB area = this.getBoundingBox().inflate(SEARCH_ALERT_RADIUS);
        for (SphericalDroneEntity drone : level.getEntitiesOfClass(SphericalDroneEntity.class, area))
            drone.alertToPlayer(player);
        for (Model2DroneEntity drone : level.getEntitiesOfClass(Model2DroneEntity.class, area))
            drone.alertToPlayer(player);
        for (ModelADroneEntity drone : level.getEntitiesOfClass(ModelADroneEntity.class, area))
            drone.alertToPlayer(player);
        for (Model3DroneEntity drone : level.getEntitiesOfClass(Model3DroneEntity.class, area))
            drone.alertToPlayer(player);
    }

    public static AttributeSupplier.Builder createAttributes()
    {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 16.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.25D)
                .add(Attributes.FOLLOW_RANGE, DETECTION_RANGE);
    }

    @Override
    public void tick()
    {
        // Set before `super.tick()` so that this tick's physics step already uses the current
        // motor count. Because the mask is synched, this also runs on the client.
        this.setNoGravity(this.getAliveMotorCount() > 0);
        super.tick();

        // Everything below is server-only AI.
        if(!(this.level() instanceof ServerLevel level))
        {
            return;
        }

        this.tickScanVisualState();
        this.tickMotorProjectileHits(level);
        ProjectileFlightRuntime.tick(level, this);
        // The 0.58, 0.58 and 0.495 are the halved motor offsets used in `motorWorldPosition`.
        DamagedFlightRuntime.tick(level, this, this.getMotorStateMask(), this.tickCount, 0.58, 0.58, 0.495, false);

        // With no working motor, the drone falls, stops fighting and loses 1.5% of its horizontal
        // speed per tick. The search timer keeps running out.
        if (this.getAliveMotorCount() <= 0)
        {
            this.setNoGravity(false);
            this.setCombatActive(false);
            if (this.chargeTicks > 0)
                this.abortAttack(false);
            this.setDeltaMovement(new Vec3(this.getDeltaMovement().x * 0.985, this.getDeltaMovement().y, this.getDeltaMovement().z * 0.985));
            if (this.searchTicks > 0)
                this.searchTicks--;
            return;
        }
        this.setNoGravity(true);
        this.tickAmbientSound();
        this.spawnMotorThrusterParticles(level);

        if (this.searchTicks > 0)
            this.searchTicks--;

        // Steering away from a rod takes priority over every targeting behaviour for this tick.
        if (this.handleLightningRodAvoidance(level))
            return;

        // A player from an alert is preferred. This path skips the vision-cone and crouch checks
        // and reaches 36 blocks instead of 26.
        Player activeTarget = this.findAlertTarget(level);
        if (activeTarget == null)
            activeTarget = this.findDetectablePlayer(level);

        if (activeTarget == null)
        {
            // While a search is active, losing the target sends the drone to circle the last known
            // spot instead of dropping combat.
            if (this.searchTicks > 0)
            {
                this.tickSearchState(level);
                return;
            }
            if (this.lockedTargetId != -1)
            {
                // Passing `true` plays the disengage sound only if a charge was actually running.
                this.abortAttack(true);
                this.lockedTargetId = -1;
            }

            this.setCombatActive(false);

            this.idleFlight(level);

            if (this.tickCount % 18 == 0)
                this.spawnIdleScan(level);
            return;
        }

        this.setCombatActive(true);
        // On switching to a new player, the cooldown is raised to at least 24–41 ticks, so a
        // cooldown of 5 becomes at least 24.
        if (this.lockedTargetId != activeTarget.getId())
        {
            this.lockedTargetId = activeTarget.getId();
            this.attackCooldown = Math.max(this.attackCooldown, randomInt(24, 42));
            this.playSound(ModSounds.DRONE_ACQUIRE, 0.38F, 1.78F);
        }

        this.faceTarget(activeTarget);
        // Counting as visible needs both an unobstructed line and the vision cone; either one
        // alone is not enough.
        boolean visibleNow = this.hasLineOfSight(activeTarget) &&
                             this.isWithinVisionCone(activeTarget);
        if (!visibleNow)
        {
            this.lostSightTicks++;
            // A charge survives up to five ticks without sight and is cancelled silently on the
            // sixth.
            if (this.chargeTicks > 0 && this.lostSightTicks > 5)
                this.abortAttack(false);
        }
        else
        {
            this.lostSightTicks = 0;
        }

        // While charging, the drone holds its position under the target instead of orbiting.
        if (this.chargeTicks > 0)
        {
            this.stabilizeForCharge(activeTarget);
            this.tickCharge(level, activeTarget, visibleNow);
            return;
        }

        this.orbitTarget(activeTarget);
        if (!visibleNow)
        {
            // Out of sight, the cooldown climbs by one per tick but is held at 52, so a larger
            // post-fire value such as 100 becomes 52.
            this.attackCooldown = Math.min(52, this.attackCooldown + 1);
            if (this.tickCount % 16 == 0)
                this.spawnTargetScan(level, activeTarget);
            return;
        }

        if (this.attackCooldown > 0)
        {
            this.attackCooldown--;
            if (this.tickCount % 18 == 0)
                this.spawnTargetScan(level, activeTarget);
            return;
        }

        // Once the cooldown reaches zero, each eligible tick has a 40% chance to wait another
        // 22–45 ticks instead of charging.
        if (ThreadLocalRandom.current().nextDouble() < 0.40)
        {
            this.attackCooldown = randomInt(22, 46);
            return;
        }

        this.beginCharge();
    }

    /**
     * Looks up the alerted player by id. A dead or spectating player ends the search. A player out
     * of range, undetectable or hidden returns null but keeps the search, and `searchLastKnown` is
     * refreshed only while the player is seen.
     */
    private Player findAlertTarget(ServerLevel level)
    {
        if (this.searchTicks <= 0 || this.searchTargetId < 0)
            return null;

        for (Player player : level.players())
        {
            if (player.getId() != this.searchTargetId)
                continue;

            if (!player.isAlive() || player.isSpectator())
            {
                this.searchTicks = 0;
                this.searchTargetId = -1;
                return null;
            }

            double dx = player.getX() - this.getX();
            double dy = player.getY() - this.getY();
            double dz = player.getZ() - this.getZ();
            if (dx * dx + dy * dy + dz * dz > SEARCH_ALERT_RADIUS * SEARCH_ALERT_RADIUS)
                return null;

            if (!this.isDetectable(player) || !this.hasLineOfSight(player))
                return null;

            this.searchLastKnown = targetEyePosition(player);
            return player;
        }

        return null;
    }

    private void tickSearchState(ServerLevel level)
    {
        this.setCombatActive(true);
        if (this.lockedTargetId != -1)
        {
            this.lockedTargetId = -1;
            if (this.chargeTicks > 0)
                this.abortAttack(false);
        }

        // The drone's id offsets its phase so that several searching drones spread around the
        // circle.
        double orbit = this.tickCount * 0.105 + this.getId() * 0.47;
        double radius = 3.0;
        // A 3-block circle around the last known eye position, 1.45 blocks above it, bobbing by up
        // to 0.35.
        Vec3 point = new Vec3(this.searchLastKnown.x + Math.cos(orbit) * radius,
                this.searchLastKnown.y + 1.45 + Math.sin(orbit * 0.55) * 0.35,
                this.searchLastKnown.z + Math.sin(orbit) * radius);
        this.steerToward(point, 0.026, 0.22);
        this.faceSearchPoint(this.searchLastKnown);

        // A scan is attempted every fourth tick, but `beginScanVisual` ignores the request while a
        // scan is still running.
        if ((this.tickCount & 3) == 0)
            this.spawnSearchScan(level);

        if (this.searchTicks <= 0)
        {
            this.searchTargetId = -1;
            this.setCombatActive(false);
        }
    }

    private void faceSearchPoint(Vec3 point)
    {
        double dx = point.x - this.getX();
        double dy = point.y - (this.getY() + 0.18);
        double dz = point.z - this.getZ();
        double distance = Math.sqrt(dx * dx + dz * dz);
        // The `atan2` result is shifted by 90 degrees to match the entity yaw convention, in which
        // forward is (-sin yaw, 0, cos yaw). Pitch is negated so that a point above gives a
        // negative pitch.
        this.setYRot((float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F);
        this.setXRot((float) (-(Math.atan2(dy, distance) * 180.0 / Math.PI)));
    }

    /**
     * Returns the nearest player that passes every filter. The cheap checks run before the
     * line-of-sight ray.
     */
    private Player findDetectablePlayer(ServerLevel level)
    {
        Player bestTarget = null;
        // Starting just above the squared range means any player within range can become the best.
        double bestDistance = DETECTION_RANGE_SQR + 0.001;

        for (Player player : level.players())
        {
            if (!this.isDetectable(player))
                continue;

            double dx = player.getX() - this.getX();
            double dy = player.getY() - this.getY();
            double dz = player.getZ() - this.getZ();
            double distanceSqr = dx * dx + dy * dy + dz * dz;

            if (distanceSqr > DETECTION_RANGE_SQR)
                continue;

            if (!this.hasLineOfSight(player))
                continue;

            if (!this.isWithinVisionCone(player))
                continue;

            if (player.isCrouching() && distanceSqr > SNEAK_EMERGENCY_RANGE_SQR)
                continue;

            if (distanceSqr < bestDistance)
            {
                bestDistance = distanceSqr;
                bestTarget = player;
            }
        }

        return bestTarget;
    }

    private boolean isWithinVisionCone(Player player)
    {
        Vec3 eyePosition = this.eyePosition();
        Vec3 toPlayer = targetEyePosition(player).subtract(eyePosition);
        // A player almost at the eye position counts as inside the cone, which also avoids
        // normalizing a zero vector.
        if (toPlayer.lengthSqr() < 0.0001)
            return true;

        Vec3 forward = this.getLookAngle().normalize();
        Vec3 direction = toPlayer.normalize();
        return forward.dot(direction) >= VISION_CONE_COS;
    }

    /**
     * Players are hidden by an iron helmet, by holding an iron block in either hand, or by tall
     * vegetation at their feet, above them or below them. Dead and spectating players are hidden
     * too.
     */
    private boolean isDetectable(Player player)
    {
        if (player.getItemBySlot(EquipmentSlot.HEAD).getItem() == Items.IRON_HELMET)
            return false;

        if (!player.isAlive() || player.isSpectator())
            return false;

        if (player.getMainHandItem().getItem() == Items.IRON_BLOCK)
            return false;

        if (player.getOffhandItem().getItem() == Items.IRON_BLOCK)
            return false;

        return !this.isHiddenByTallVegetation(player);
    }

    private boolean isHiddenByTallVegetation(Player player)
    {
        // Checks three stacked blocks, so cover is found whether the player stands in the plant or
        // on top of it.
        BlockPos feet = player.blockPosition();
        return isTallCover(this.level().getBlockState(feet).getBlock())
                || isTallCover(this.level().getBlockState(feet.above()).getBlock())
                || isTallCover(this.level().getBlockState(feet.below()).getBlock());
    }

    private static boolean isTallCover(Block block)
    {
        return block == Blocks.TALL_GRASS
                || block == Blocks.LARGE_FERN
                || block == Blocks.TALL_DRY_GRASS;
    }

    /**
     * With one motor or none no charge starts, and the cooldown is raised to at least 42.
     * Otherwise the charge lasts 42–60 ticks plus 4 with three motors or 10 with two; for example,
     * a roll of 50 with three motors gives 54 ticks.
     */
    private void beginCharge()
    {
        int intactCount = this.getAliveMotorCount();
        if (intactCount <= 1)
        {
            this.attackCooldown = Math.max(this.attackCooldown, 42);
            return;
        }

        ThreadLocalRandom random = ThreadLocalRandom.current();
        int degradePenalty = intactCount == 2 ? 10 : (intactCount == 3 ? 4 : 0);
        this.currentChargeTotal = random.nextInt(42, 61) + degradePenalty;
        this.chargeTicks = this.currentChargeTotal;
        double roll = random.nextDouble();
        // This gives both guns 12% of the time, the left gun 44% and the right gun 44%.
        this.selectedGun = roll < 0.12 ? 0 : (roll < 0.56 ? -1 : 1);
        this.setChargeProgress(1);
        this.playSound(ModSounds.DRONE_CHARGE, 0.56F, (float) random.nextDouble(0.88, 1.0));
    }

    /**
     * Advances one tick of charge. Losing detectability or leaving range aborts with the disengage
     * sound. At zero it fires only if the target is still visible and detectable; otherwise it
     * sets the short abort cooldown.
     */
    private void tickCharge(ServerLevel level, Player target, boolean visibleNow)
    {
        if (!this.isDetectable(target))
        {
            this.abortAttack(true);
            return;
        }

        double dx = target.getX() - this.getX();
        double dy = target.getY() - this.getY();
        double dz = target.getZ() - this.getZ();
        if (dx * dx + dy * dy + dz * dz > DETECTION_RANGE_SQR)
        {
            this.abortAttack(true);
            return;
        }

        if (!visibleNow && this.lostSightTicks > 5)
        {
            this.abortAttack(false);
            return;
        }

        // Works out the percentage elapsed. With a total of 54 and 27 ticks left this gives 50;
        // the first tick gives 0, which is clamped to 1 so the charge still reads as active.
        int chargePct = Math.max(1, Math.min(100, (int) Math.round((double) (this.currentChargeTotal - this.chargeTicks) /
                                                                  this.currentChargeTotal * 100.0)));
        this.setChargeProgress(chargePct);
        this.spawnChargeParticles(level, chargePct / 100.0);

        if (this.chargeTicks <= LOCK_TICKS && visibleNow)
        {
            // The beam is drawn on even tick counts only, so ticks 6, 4 and 2 of the lock window.
            if ((this.chargeTicks & 1) == 0)
                this.spawnGlowBeam(level, this.eyePosition(), targetEyePosition(target), true);
            if (this.chargeTicks == LOCK_TICKS)
                this.playSound(ModSounds.DRONE_LOCK, 0.38F, 1.08F);
        }

        this.chargeTicks--;

        if (this.chargeTicks > 0)
            return;

        if (visibleNow && this.isDetectable(target))
        {
            this.fireLaser(level, target);
            this.attackCooldown = this.choosePostFireCooldown();
        }
        else
        {
            this.attackCooldown = ABORT_COOLDOWN;
        }

        this.setChargeProgress(0);
    }

    /**
     * The base is 72–125 ticks, with a 27% chance of an extra 34–67, plus a penalty for lost
     * motors. A base of 100 with three motors gives 110.
     */
    private int choosePostFireCooldown()
    {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        int cooldown = random.nextInt(72, 126);

        if (random.nextDouble() < 0.27)
            cooldown += random.nextInt(34, 68);
        int intactCount = this.getAliveMotorCount();
        if (intactCount == 3)
            cooldown += 10;
        else if (intactCount == 2)
            cooldown += 26;
        else if (intactCount <= 1)
            cooldown += 60;

        return cooldown;
    }

    private void abortAttack(boolean announce)
    {
        // Read before the reset so that the sound plays only when a charge was really running.
        boolean wasActive = this.chargeTicks > 0 || this.getChargeProgress() > 0;
        this.chargeTicks = 0;
        this.setChargeProgress(0);
        // This always overwrites the cooldown, giving 21–33 ticks.
        this.attackCooldown = ABORT_COOLDOWN + randomInt(3, 16);
        this.lostSightTicks = 0;
        if (announce && wasActive)
            this.playSound(ModSounds.DRONE_DISENGAGE, 0.30F, 1.65F);
    }

    private boolean handleLightningRodAvoidance(ServerLevel level)
    {
        // The rod search runs only when the counter reaches zero and then waits `RESCAN_TICKS`;
        // between searches the stored position is reused.
        this.lightningRodScanTicks--;
        if (this.lightningRodScanTicks <= 0)
        {
            this.avoidanceRod = LightningRodAvoidance.findNearbyRod(level, this.blockPosition(), LightningRodAvoidance.SEARCH_RADIUS);
            this.lightningRodScanTicks = LightningRodAvoidance.RESCAN_TICKS;
        }

        if (this.avoidanceRod == null)
            return false;

        // If the stored rod is gone, the counter is set to zero so the next tick decrements it
        // below zero and rescans at once.
        if (!LightningRodAvoidance.isLightningRod(level, this.avoidanceRod))
        {
            this.avoidanceRod = null;
            this.lightningRodScanTicks = 0;
            return false;
        }

        double rodX = this.avoidanceRod.getX() + 0.5;
        double rodZ = this.avoidanceRod.getZ() + 0.5;
        double dx = this.getX() - rodX;
        double dz = this.getZ() - rodZ;
        // Only horizontal distance counts, so height above the rod gives no escape.
        double horizontalDistanceSqr = dx * dx + dz * dz;
        if (horizontalDistanceSqr > LightningRodAvoidance.AVOIDANCE_START_RADIUS * LightningRodAvoidance.AVOIDANCE_START_RADIUS)
            return false;

        // Any lock and any charge are dropped so that combat does not pull the drone back toward
        // the rod.
        if (this.chargeTicks > 0 || this.lockedTargetId != -1)
        {
            this.abortAttack(false);
            this.lockedTargetId = -1;
        }
        this.setCombatActive(false);

        Vec3 away = new Vec3(dx, 0.0, dz);
        // Directly above the rod there is no direction away from it, so an angle from the drone's
        // id and the tick count is used instead.
        if (away.lengthSqr() < 0.0001)
        {
            double fallbackAngle = this.getId() * 0.73 + this.tickCount * 0.07;
            away = new Vec3(Math.cos(fallbackAngle), 0.0, Math.sin(fallbackAngle));
        }
        else
        {
            away = away.normalize();
        }

        // The goal is 10 blocks further out along the away direction, at the drone's current
        // height.
        double patrolDistance = 10.0;
        double targetX = this.getX() + away.x * patrolDistance;
        double targetZ = this.getZ() + away.z * patrolDistance;
        // Within 30 blocks of the rod the drone accelerates away harder.
        double acceleration = horizontalDistanceSqr <= LightningRodAvoidance.PROTECTION_RADIUS * LightningRodAvoidance.PROTECTION_RADIUS ? 0.082 : 0.060;
        this.steerToward(new Vec3(targetX, this.getY(), targetZ), acceleration, 0.34);
        this.facePatrolDirection(this.getDeltaMovement());
        // Returning true tells `tick` to skip targeting this tick.
        return true;
    }

    private void faceTarget(Player target)
    {
        // Engaging a player cuts off any running scan at once, and this happens on every tick of
        // targeting.
        this.stopScanVisual();
        double dx = target.getX() - this.getX();
        double dy = target.getEyeY() - (this.getY() + 0.12);
        double dz = target.getZ() - this.getZ();
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
        this.setYRot((float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F);
        this.setXRot((float) (-(Math.atan2(dy, horizontalDistance) * 180.0 / Math.PI)));
    }

    private void facePatrolDirection(Vec3 velocity)
    {
        // Yaw only follows movement faster than about 0.028 blocks per tick, so a hovering drone
        // keeps its heading.
        if (velocity.horizontalDistanceSqr() > 0.0008)
        {
            float targetYaw = (float) (Math.atan2(velocity.z, velocity.x) * 180.0 / Math.PI) - 90.0F;
            float yawDelta = com.drabetia.skydrones.Math.wrapDegrees(targetYaw - this.getYRot());
            // Each call turns the yaw by 20% of the wrapped difference, which eases the turn over
            // several ticks.
            this.setYRot(this.getYRot() + yawDelta * 0.2F);
        }
        this.setXRot(3.0F);
    }

    private void orbitTarget(Player target)
    {
        // The angle grows by 0.04 radians per tick, so one lap takes about 157 ticks; the id
        // offsets the starting angle for each drone.
        double angle = this.tickCount * 0.040 + this.getId() * 0.73;
        // The radius swings between 5.55 and 8.25 blocks.
        double radiusBreath = ORBIT_RADIUS + Math.sin(this.tickCount * 0.021 + this.getId()) * 1.35;
        double x = target.getX() + Math.cos(angle) * radiusBreath;
        double z = target.getZ() + Math.sin(angle) * radiusBreath;
        // The height is 2.9 blocks above the player's feet, bobbing by 0.85.
        double y = target.getY() + 2.9 + Math.sin(angle * 0.63) * 0.85;
        this.steerToward(new Vec3(x, y, z), 0.033, 0.29);
    }

    private void stabilizeForCharge(Player target)
    {
        // The anchor shares the drone's own x and z, so only the vertical error pulls it toward
        // 2.5 blocks above the target.
        Vec3 anchor = new Vec3(this.getX(), target.getY() + 2.5, this.getZ());
        Vec3 toAnchor = anchor.subtract(this.position());
        // Damping by 0.72 per tick bleeds off the orbit speed quickly; the speed is then capped at
        // 0.075.
        Vec3 velocity = this.getDeltaMovement().scale(0.72);

        if (toAnchor.lengthSqr() > 0.04)
            velocity = velocity.add(toAnchor.normalize().scale(0.01));

        if (velocity.lengthSqr() > 0.075 * 0.075)
            velocity = velocity.normalize().scale(0.075);
        this.setDeltaMovement(velocity);
    }

    private void idleFlight(ServerLevel level)
    {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        this.wanderTicks--;
        // A new goal is picked when the timer runs out or the drone is within about 1.41 blocks of
        // the goal.
        if (this.wanderTicks <= 0 || this.position().distanceToSqr(this.wanderTarget) < 2.0)
        {
            // Vertical offsets run from -3.5 to +2, so the goal lies lower on average.
            this.wanderTarget = this.position().add(
                    random.nextDouble(-9.0, 9.0),
                    random.nextDouble(-3.5, 2.0),
                    random.nextDouble(-9.0, 9.0));
            this.wanderTicks = random.nextInt(72, 151);
        }
        this.steerToward(this.wanderTarget, 0.019, 0.19);

        this.facePatrolDirection(this.getDeltaMovement());
    }

    private void steerToward(Vec3 destination, double acceleration, double maxSpeed)
    {
        // Every steering request first goes through the shared flight helper. The `ServerLevel`
        // cast relies on every caller running on the server.
        destination = FlightPathingRuntime.adjustTarget((ServerLevel) this.level(), this, destination, 0.88, 0.68);
        int intactCount = this.getAliveMotorCount();
        double degradedControl = this.motorControlFactor();
        Vec3 toward = destination.subtract(this.position());
        Vec3 velocity = this.getDeltaMovement();
        // Velocity keeps 90% of its value each tick, or 93% with two or fewer motors, so a
        // crippled drone carries its momentum longer.
        double dampening = intactCount <= 2 ? 0.93 : 0.90;
        velocity = velocity.scale(dampening);
        // Acceleration is scaled by motor control. With two adjacent motors the orbit's 0.033
        // becomes about 0.0142, and the 0.29 limit becomes about 0.125.
        if (toward.lengthSqr() > 0.01)
            velocity = velocity.add(toward.normalize().scale(acceleration * degradedControl));
        velocity = velocity.add(this.motorFailureDrift());

        // A constant sink that grows as motors are lost, and is lighter when the two remaining
        // motors sit on opposite corners.
        if (intactCount == 3)
            velocity = velocity.add(0.0, -0.0025, 0.0);
        else if (intactCount == 2)
            velocity = velocity.add(0.0, this.remainingMotorsOpposite() ? -0.006 : -0.010, 0.0);
        else if (intactCount == 1)
            velocity = velocity.add(0.0, -0.021, 0.0);

        double limit = maxSpeed * degradedControl;
        // Only the total speed is capped, so the direction of the velocity is kept.
        if (limit > 0.001 && velocity.lengthSqr() > limit * limit)
            velocity = velocity.normalize().scale(limit);

        this.setDeltaMovement(velocity);
    }

    private void fireLaser(ServerLevel level, Player target)
    {
        Vec3 targetEye = targetEyePosition(target);

        // Gun 0 falls into both blocks, so both muzzles fire; -1 and 1 fire one muzzle each.
        if (this.selectedGun <= 0)
        {
            Vec3 start = this.gunMuzzlePosition(-1);
            // The shot ends where terrain first blocks the line to the eyes, or at the eyes if
            // nothing does.
            Vec3 end = this.clipToTerrain(level, start, targetEye);
            ProjectileFlightRuntime.launch(level, this, target, start, end,
                    SkyParticles.PROJECTILE_HALO, SkyParticles.PROJECTILE_CORE, SkyParticles.PROJECTILE_HOT,
                    4.0F, 1.20);
        }

        if (this.selectedGun >= 0)
        {
            Vec3 start = this.gunMuzzlePosition(1);
            Vec3 end = this.clipToTerrain(level, start, targetEye);
            ProjectileFlightRuntime.launch(level, this, target, start, end,
                    SkyParticles.PROJECTILE_HALO, SkyParticles.PROJECTILE_CORE, SkyParticles.PROJECTILE_HOT,
                    4.0F, 1.20);
        }

        this.playSound(ModSounds.DRONE_FIRE, 0.78F, (float) ThreadLocalRandom.current().nextDouble(0.84, 0.96));
    }

    private void spawnChargeParticles(ServerLevel level, double progress)
    {
        // The right gun is offset by pi, so its orbiting dots run opposite to the left gun's.
        if (this.selectedGun <= 0)
            this.spawnGunChargeParticles(level, this.gunMuzzlePosition(-1), progress, 0.0);
        if (this.selectedGun >= 0)
            this.spawnGunChargeParticles(level, this.gunMuzzlePosition(1), progress, Math.PI);

        // Above 68% charge, a glow appears at the eye on every other tick.
        if (progress > 0.68 && (this.tickCount & 1) == 0)
        {
            Vec3 eyePos = this.eyePosition();
            level.sendParticles(LASER_CORE_PARTICLE, true, true, eyePos.x, eyePos.y, eyePos.z,
                    1, 0.02, 0.02, 0.02, 0.0);
        }
    }

    private void spawnGunChargeParticles(ServerLevel level, Vec3 muzzle, double progress, double phaseOffset)
    {
        // The orbit shrinks from 0.68 to 0.06 as the charge fills; at 50% it is 0.37.
        double radius = 0.62 * (1.0 - progress) + 0.06;
        double angle = this.tickCount * 0.78 + phaseOffset;
        int orbitingDots = progress > 0.72 ? 3 : 2;

        for (int index = 0; index < orbitingDots; index++)
        {
            // The dots are spaced evenly around the circle, with two below 72% progress and three
            // above.
            double offset = angle + (Math.PI * 2.0) * index / orbitingDots;
            Vec3 dot = muzzle.add(
                    Math.cos(offset) * radius,
                    Math.sin(offset * 1.6) * radius * 0.42,
                    Math.sin(offset) * radius);
            level.sendParticles(CHARGE_PARTICLE, true, true, dot.x, dot.y, dot.z, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    private void spawnImpactBurst(ServerLevel level, Vec3 point)
    {
        // Three layers of particles whose count and spread get smaller toward the hot centre.
        level.sendParticles(LASER_HALO_PARTICLE, true, true, point.x, point.y, point.z, 3, 0.08, 0.08, 0.08, 0.004);
        level.sendParticles(LASER_CORE_PARTICLE, true, true, point.x, point.y, point.z, 2, 0.035, 0.035, 0.035, 0.002);
        level.sendParticles(LASER_HOT_PARTICLE, true, true, point.x, point.y, point.z, 1, 0.015, 0.015, 0.015, 0.0);
    }

    private Vec3 clipToTerrain(ServerLevel level, Vec3 start, Vec3 end)
    {
        // Uses collision shapes and ignores fluids. When nothing is hit, the location of the miss
        // is the end point itself.
        BlockHitResult blockHit = level.clip(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        return blockHit.getLocation();
    }

    private void spawnGlowBeam(ServerLevel level, Vec3 start, Vec3 end, boolean strong)
    {
        if (strong)
        {
            // The strong beam lays lines of particles along the path, with the core packed more
            // densely than the halo.
            spawnBeam(level, start, end, LASER_HALO_PARTICLE, 1.45, 0.006);
            spawnBeam(level, start, end, LASER_CORE_PARTICLE, 2.30, 0.0);
        }
        else
        {
            Vec3 direction = end.subtract(start).normalize();
            // With a count of 0, the offset arguments act as a single particle's velocity, so each
            // layer shoots along the direction at a different speed.
            level.sendParticles(LASER_HALO_PARTICLE, true, true, start.x, start.y, start.z, 0,
                    direction.x * 1.55, direction.y * 1.55, direction.z * 1.55, 1.0);
            level.sendParticles(LASER_CORE_PARTICLE, true, true, start.x, start.y, start.z, 0,
                    direction.x * 1.78, direction.y * 1.78, direction.z * 1.78, 1.0);
            level.sendParticles(LASER_HOT_PARTICLE, true, true, start.x, start.y, start.z, 0,
                    direction.x * 2.02, direction.y * 2.02, direction.z * 2.02, 1.0);
        }
    }

    private void spawnMotorThrusterParticles(ServerLevel level)
    {
        // Exhaust is emitted on even ticks only, and the third puff on every fourth tick.
        if ((this.tickCount & 1) != 0)
            return;

        Vec3 velocity = this.getDeltaMovement();
        // The exhaust is thrown against horizontal motion, and downward at 0.11 plus up to 0.08
        // more when climbing or falling fast.
        double exhaustX = -(velocity.x * 0.18);
        double exhaustZ = -(velocity.z * 0.18);
        double exhaustY = -0.11 - Math.min(Math.abs(velocity.y) * 0.22, 0.08);
        double x = this.getX();
        double y = this.getBoundingBox().minY + 0.10;
        double z = this.getZ();

        level.sendParticles(SkyParticles.THRUSTER_CORE, true, true, x, y, z,
                0, exhaustX, exhaustY, exhaustZ, 0.0);
        level.sendParticles(SkyParticles.THRUSTER_HOT, true, true, x, y + 0.03, z,
                0, exhaustX * 0.55, exhaustY * 0.82, exhaustZ * 0.55, 0.0);

        if ((this.tickCount & 3) == 0)
            level.sendParticles(SkyParticles.THRUSTER_HOT, true, true, x, y + 0.015, z,
                    0, exhaustX * 0.24, exhaustY * 0.65, exhaustZ * 0.24, 0.0);
    }

    /**
     * Finds arrow-like entities near the drone and rebuilds each one's path for this tick as its
     * position minus its velocity. The nearest working motor on that path takes damage scaled from
     * the arrow's speed.
     */
    private void tickMotorProjectileHits(ServerLevel level)
    {
        AABB searchArea = this.getBoundingBox().inflate(2.35);
        for (Entity entity : level.getEntitiesOfClass(Entity.class, searchArea))
        {
            if (entity == this)
                continue;

            // An entity counts as an arrow when its class's simple name contains "arrow" in any
            // case.
            String entityName = entity.getClass().getSimpleName().toLowerCase();
            if (!entityName.contains("arrow"))
                continue;

            Vec3 endPos = entity.position();
            Vec3 movement = entity.getDeltaMovement();
            Vec3 startPos = new Vec3(endPos.x - movement.x, endPos.y - movement.y, endPos.z - movement.z);
            int motor = this.findMotorAlongSegment(startPos, endPos);
            if (motor < 0)
                continue;

            float speed = (float) Math.sqrt(movement.x * movement.x + movement.y * movement.y + movement.z * movement.z);
            speed = (float) Math.max(2.0, Math.min(4.0, speed));
            Player attacker = this.projectileOwner(entity);
            if (attacker == null)
                attacker = this.nearestPlayerTo(level, endPos, 48.0);
            this.damageMotor(level, motor, speed * MOTOR_ARROW_MULTIPLIER, attacker);

            try
            {
                // The arrow is removed so the same entity is not counted against a motor again on
                // a later tick.
                entity.getClass().getMethod("discard").invoke(entity);
            }
            catch (ReflectiveOperationException ignored)
            {
            }
        }
    }

    /**
     * The segment must pass within 0.5 blocks of a motor (0.25 squared). Destroyed motors are
     * skipped, and on equal distances the later index wins because the test is `<=`.
     */
    private int findMotorAlongSegment(Vec3 start, Vec3 end)
    {
        double bestDistance = 0.25;
        int bestMotor = -1;
        for (int motor = 0; motor < 4; motor++)
        {
            if (this.getMotorState(motor) == 2)
                continue;

            double distance = pointSegmentDistanceSqr(this.motorWorldPosition(motor), start, end);
            if (distance <= bestDistance)
            {
                bestDistance = distance;
                bestMotor = motor;
            }
        }
        return bestMotor;
    }

    private static double pointSegmentDistanceSqr(Vec3 point, Vec3 start, Vec3 end)
    {
        double dx = end.x - start.x;
        double dy = end.y - start.y;
        double dz = end.z - start.z;
        double pointX = point.x - start.x;
        double pointY = point.y - start.y;
        double pointZ = point.z - start.z;
        double length = dx * dx + dy * dy + dz * dz;
        // Projects the point onto the segment and clamps the result to the segment; a zero-length
        // segment uses the start point. For the segment (0,0,0)–(2,0,0), the point (1,1,0) gives t
        // = 0.5 and 1, and the point (3,0,0) clamps to t = 1, also giving 1.
        double t = length < 1.0e-8 ? 0.0 : (pointX * dx + pointY * dy + pointZ * dz) / length;
        t = Math.max(0.0, Math.min(1.0, t));
        double px = start.x + dx * t - point.x;
        double py = start.y + dy * t - point.y;
        double pz = start.z + dz * t - point.z;
        return px * px + py * py + pz * pz;
    }

    private Player projectileOwner(Entity projectile)
    {
        try
        {
            // Looked up by name at runtime; a missing method or an owner that is not a player
            // gives null.
            Object owner = projectile.getClass().getMethod("getOwner").invoke(projectile);
            return owner instanceof Player player ? player : null;
        }
        catch (ReflectiveOperationException ignored)
        {
            return null;
        }
    }

    private Player nearestPlayerTo(ServerLevel level, Vec3 origin, double radius)
    {
        Player bestPlayer = null;
        double bestDistance = radius * radius;
        for (Player player : level.players())
        {
            if (!player.isAlive() || player.isSpectator())
                continue;

            double dx = player.getX() - origin.x;
            double dy = player.getEyeY() - origin.y;
            double dz = player.getZ() - origin.z;
            // The distance is measured to the player's eye height, and only players strictly
            // inside the radius count.
            double distance = dx * dx + dy * dy + dz * dz;
            if (distance < bestDistance)
            {
                bestDistance = distance;
                bestPlayer = player;
            }
        }
        return bestPlayer;
    }

    private static boolean isArrowLikeDamage(DamageSource source)
    {
        try
        {
            // Looks up the direct entity reflectively and applies the same "arrow" name test as
            // the motor hits.
            Object direct = source.getClass().getMethod("getDirectEntity").invoke(source);
            return direct != null && direct.getClass().getSimpleName().toLowerCase().contains("arrow");
        }
        catch (ReflectiveOperationException ignored)
        {
            return false;
        }
    }

    private void damageMotor(ServerLevel level, int motor, float damage, Player attacker)
    {
        // Out-of-range indices and already destroyed motors are ignored, so a destroyed motor
        // cannot be hit again.
        if (motor < 0 || motor >= 4 || this.getMotorState(motor) == 2)
            return;

        this.motorHealth[motor] = Math.max(0.0F, this.motorHealth[motor] - damage);
        // The mask is rewritten before the last-destroyed bits, because
        // `rememberDestroyedMotorIfNeeded` reads the new state from the mask.
        this.updateMotorStateMask();
        this.rememberDestroyedMotorIfNeeded(motor);

        Vec3 motorPosition = this.motorWorldPosition(motor);
        int motorState = this.getMotorState(motor);
        level.sendParticles(MOTOR_DAMAGE_SPARK, true, true, motorPosition.x, motorPosition.y, motorPosition.z,
                motorState == 2 ? 8 : 4, 0.10, 0.09, 0.10, 0.0);
        if (motorState >= 1)
            level.sendParticles(MOTOR_DAMAGE_SMOKE, true, true, motorPosition.x, motorPosition.y, motorPosition.z,
                    motorState == 2 ? 5 : 2, 0.10, 0.08, 0.10, 0.0);
        this.playSound(ModSounds.DRONE_HURT, motorState == 2 ? 0.64F : 0.42F, motorState == 2 ? 0.72F : 0.90F);

        if (attacker != null)
            this.broadcastSearchAlert(level, attacker);

        // If the loss leaves at most one working motor, a running charge is cancelled, since
        // `beginCharge` would refuse it anyway.
        if (motorState == 2 && this.getAliveMotorCount() <= 1 && this.chargeTicks > 0)
            this.abortAttack(false);
    }

    private void updateMotorStateMask()
    {
        // Keeps the bits above the low byte, such as the last-destroyed field, and rebuilds the
        // four two-bit states. Health of [5, 2, 0, 3] gives states 0, 1, 2, 0, which encode to 4 +
        // 32 = 36.
        int encoded = this.entityData.get(MOTOR_STATE_MASK) & ~0x000000FF;
        for (int motor = 0; motor < 4; motor++)
        {
            int state = this.motorHealth[motor] <= 0.0F ? 2 : (this.motorHealth[motor] <= 2.5F ? 1 : 0);
            encoded |= (state & 3) << (motor * 2);
        }
        this.entityData.set(MOTOR_STATE_MASK, encoded);
    }

    private Vec3 motorWorldPosition(int motor)
    {
        double yaw = Math.toRadians(this.getYRot());
        // Forward and right follow the yaw convention used elsewhere. Motors 0 and 1 sit in front,
        // motors 0 and 2 on the negative-right side, each 0.58 blocks out and 0.495 up.
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        Vec3 right = new Vec3(Math.cos(yaw), 0.0, Math.sin(yaw));
        double side = motor == 0 || motor == 2 ? -MOTOR_SIDE_OFFSET * 0.5 : MOTOR_SIDE_OFFSET * 0.5;
        double front = motor == 0 || motor == 1 ? MOTOR_FORWARD_OFFSET * 0.5 : -MOTOR_FORWARD_OFFSET * 0.5;
        return this.position()
                .add(0.0, MOTOR_HEIGHT * 0.5, 0.0)
                .add(right.scale(side))
                .add(forward.scale(front));
    }

    private boolean remainingMotorsOpposite()
    {
        if (this.getAliveMotorCount() != 2)
            return false;
        boolean motor0 = this.getMotorState(0) != 2;
        boolean motor1 = this.getMotorState(1) != 2;
        boolean motor2 = this.getMotorState(2) != 2;
        boolean motor3 = this.getMotorState(3) != 2;
        // Pairs 0–3 and 1–2 are diagonal corners in the layout from `motorWorldPosition`.
        return (motor0 && motor3) || (motor1 && motor2);
    }

    /**
     * Scales steering acceleration and the speed limit: 1.0 with four motors, 0.82 with three,
     * 0.58 or 0.43 with two (diagonal or adjacent), 0.24 with one and 0 with none.
     */
    private double motorControlFactor()
    {
        int intactCount = this.getAliveMotorCount();
        if (intactCount >= 4)
            return 1.0;
        if (intactCount == 3)
            return 0.82;
        if (intactCount == 2)
            return this.remainingMotorsOpposite() ? 0.58 : 0.43;
        return intactCount <= 0 ? 0.0 : 0.24;
    }

    private Vec3 motorFailureDrift()
    {
        return DamagedFlightRuntime.flightImpulse(this, this.getMotorStateMask(), this.tickCount, this.remainingMotorsOpposite(), false);
    }

    private void tickAmbientSound()
    {
        this.ambientSoundTicks--;
        // The hum then repeats every 160–360 ticks.
        if (this.ambientSoundTicks > 0)
            return;
        ThreadLocalRandom random = ThreadLocalRandom.current();
        this.playSound(ModSounds.DRONE_FLYING_HUM, 0.24F, (float) random.nextDouble(0.92, 1.08));
        this.ambientSoundTicks = random.nextInt(160, 361);
    }

    private Vec3 eyePosition()
    {
        double yaw = Math.toRadians(this.getYRot());
        // The eye sits 0.265 blocks forward and 0.06 above the origin, turning with yaw.
        return new Vec3(this.getX() - Math.sin(yaw) * 0.265,
                this.getY() + 0.060,
                this.getZ() + Math.cos(yaw) * 0.265);
    }

    private Vec3 gunMuzzlePosition(int side)
    {
        double yaw = Math.toRadians(this.getYRot());
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        Vec3 right = new Vec3(Math.cos(yaw), 0.0, Math.sin(yaw));
        // The guns spread further apart in combat and as the charge fills. At full charge in
        // combat each muzzle is 0.425 blocks to the side.
        double progress = this.getChargeProgress() / 100.0;
        double deploy = this.isCombatActive() ? 0.035 : 0.0;
        return this.position()
                .add(0.0, 0.060, 0.0)
                .add(forward.scale(0.270))
                .add(right.scale(side * (0.340 + deploy + progress * 0.050)));//这个就是枪间距
    }

    private static Vec3 targetEyePosition(Player player)
    {
        return new Vec3(player.getX(), player.getEyeY(), player.getZ());
    }

    private static Vec3 yawVector(float yaw)
    {
        double radians = Math.toRadians(yaw);
        return new Vec3(-Math.sin(radians), 0.0, Math.cos(radians));
    }

    private static void spawnBeam(ServerLevel level, Vec3 start, Vec3 end, DustParticleOptions particle, double density, double spread)
    {
        Vec3 offset = end.subtract(start);
        // At least three steps are used, and both ends are included, so there are steps plus one
        // particles. A 10-block beam at density 1.45 gives 15 steps and 16 particles.
        int steps = Math.max(3, (int) Math.ceil(offset.length() * density));

        for (int i = 0; i <= steps; i++)
        {
            Vec3 point = start.add(offset.scale((double) i / steps));
            level.sendParticles(particle, true, true, point.x, point.y, point.z, 1, spread, spread, spread, 0.0);
        }
    }

    private static int randomInt(int minInclusive, int maxExclusive)
    {
        return ThreadLocalRandom.current().nextInt(minInclusive, maxExclusive);
    }

    /**
     * These getters read the synched scan values so that the client can draw the scan.
     */
    public boolean isScanning()
    {
        return this.entityData.get(SCAN_TICKS) > 0;
    }

    public int getScanTicks()
    {
        return this.entityData.get(SCAN_TICKS);
    }

    public int getScanMode()
    {
        return this.entityData.get(SCAN_MODE);
    }

    public float getScanLength()
    {
        return this.entityData.get(SCAN_LENGTH_X100) / 100.0F;
    }

    /**
     * Scan modes as stored in `SCAN_MODE`; 0 means no scan.
     */
    private static final int SCAN_IDLE = 1;

    private static final int SCAN_SEARCH = 2;

    private static final double SCAN_MIN_LENGTH = 2.0;

    private static final double SCAN_MAX_LENGTH = 9.5;

    private static final EntityDataAccessor<Integer> SCAN_TICKS = SynchedEntityData.defineId(
            Model3DroneEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> SCAN_MODE = SynchedEntityData.defineId(
            Model3DroneEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> SCAN_LENGTH_X100 = SynchedEntityData.defineId(
            Model3DroneEntity.class, EntityDataSerializers.INT);

    /**
     * These three fields exist only on the server and shape the synched length over a scan's
     * lifetime; they are zeroed whenever a scan ends or is stopped.
     */
    private int scanVisualTotalTicks;

    private int scanVisualTargetLengthX100;

    private double scanVisualPhaseOffset;

    private void spawnIdleScan(ServerLevel level)
    {
        Vec3 start = this.eyePosition();
        Vec3 forward = yawVector(this.getYRot());
        Vec3 down = new Vec3(0.0, -1.0, 0.0);
        // The scan points mostly forward and tilts about 30 degrees downward, for 9 blocks,
        // stopping at terrain.
        Vec3 direction = forward.scale(0.90).add(down.scale(0.52)).normalize();
        Vec3 end = start.add(direction.scale(9.0));
        end = this.clipToTerrain(level, start, end);
        this.beginScanVisual(SCAN_IDLE, end.subtract(start).length());
    }

    private void spawnTargetScan(ServerLevel level, Player target)
    {
    }

    private void beginScanVisual(int mode, double length)
    {
        // A scan that is already running is never restarted, so repeated requests only take effect
        // after it ends.
        if (this.entityData.get(SCAN_TICKS) > 0)
            return;

        this.playSound(ModSounds.DRONE_SCAN, 0.72F, (float) ThreadLocalRandom.current().nextDouble(0.99, 1.02));

        // Idle scans last 38–61 ticks and search scans 28–45.
        int totalTicks = mode == SCAN_IDLE
                ? randomInt(38, 62)
                : randomInt(28, 46);
        // The length is clamped to 2–9.5 and then shortened by up to 10%.
        double targetLength = Math.max(SCAN_MIN_LENGTH, Math.min(length, SCAN_MAX_LENGTH))
                * ThreadLocalRandom.current().nextDouble(0.90, 1.001);

        this.scanVisualTotalTicks = totalTicks;
        this.scanVisualTargetLengthX100 = (int) Math.round(targetLength * 100.0);
        this.scanVisualPhaseOffset = ThreadLocalRandom.current().nextDouble(0.0, Math.PI * 2.0);

        this.entityData.set(SCAN_MODE, mode);
        // The scan starts at 12% of its target and never below 0.2 blocks. A target of 850 starts
        // at 102.
        this.entityData.set(SCAN_LENGTH_X100, Math.max(20, (int) Math.round(this.scanVisualTargetLengthX100 * 0.12)));
        this.entityData.set(SCAN_TICKS, totalTicks);
    }

    private void tickScanVisualState()
    {
        int current = this.entityData.get(SCAN_TICKS);
        if (current <= 0)
            return;

        // If the totals are missing while the synched counter is positive, they are rebuilt from
        // the synched values so the envelope still works.
        if (this.scanVisualTotalTicks <= 0)
            this.scanVisualTotalTicks = current;

        if (this.scanVisualTargetLengthX100 <= 0)
            this.scanVisualTargetLengthX100 = Math.max(200, this.entityData.get(SCAN_LENGTH_X100));

        int totalTicks = Math.max(2, this.scanVisualTotalTicks);
        int elapsedBefore = Math.max(0, totalTicks - current);
        // Progress runs from 0 on the first tick to exactly 1 on the last. With 50 total ticks, a
        // counter of 50 gives 0 and a counter of 1 gives 49/49 = 1.
        double progress = Math.min(1.0, elapsedBefore / (double) (totalTicks - 1));

        double envelope;
        // The beam grows over the first 24% of the scan, holds, and then shrinks over the last
        // 22%.
        if (progress < 0.24)
            envelope = smoothStep01(progress / 0.24);
        else if (progress > 0.78)
            envelope = smoothStep01((1.0 - progress) / 0.22);
        else
            envelope = 1.0;

        double shimmer = 0.985 + 0.015 * Math.sin(this.tickCount * 0.20 + this.scanVisualPhaseOffset);
        // Even at zero envelope the beam keeps 12% of its length, with a 1.5% shimmer on top.
        double visualEnvelope = (0.12 + 0.88 * envelope) * shimmer;

        int visualLength = Math.max(20, (int) Math.round(this.scanVisualTargetLengthX100 * visualEnvelope));
        this.entityData.set(SCAN_LENGTH_X100, visualLength);

        current--;
        this.entityData.set(SCAN_TICKS, current);

        // On the last tick the mode and length are cleared so the client stops drawing the scan.
        if (current == 0)
        {
            this.entityData.set(SCAN_MODE, 0);
            this.entityData.set(SCAN_LENGTH_X100, 0);
            this.scanVisualTotalTicks = 0;
            this.scanVisualTargetLengthX100 = 0;
        }
    }

    private static double smoothStep01(double value)
    {
        double clamped = Math.max(0.0, Math.min(1.0, value));
        // This is the smoothstep curve 3x² − 2x³ on a clamped input: 0.5 gives 0.5 and 0.25 gives
        // 0.15625.
        return clamped * clamped * (3.0 - 2.0 * clamped);
    }

    private void spawnSearchScan(ServerLevel level)
    {
        Vec3 start = this.eyePosition();
        // The search scan aims at the last known eye position and stops at the first block in the
        // way.
        Vec3 end = this.clipToTerrain(level, start, this.searchLastKnown);
        this.beginScanVisual(SCAN_SEARCH, end.subtract(start).length());
    }

    private void rememberDestroyedMotorIfNeeded(int motor)
    {
        if (this.getMotorState(motor) != 2)
            return;

        // Stores the motor index plus one in bits 8–10, so 0 means none; motor 2 is written as 3
        // << 8 = 0x300.
        int encoded = this.getMotorStateMask() & ~0x00000700;
        encoded |= ((motor + 1) & 7) << 8;
        this.entityData.set(MOTOR_STATE_MASK, encoded);
    }

    private void stopScanVisual()
    {
        // This clears both the synched values and the server fields, so the next `beginScanVisual`
        // can start at once.
        this.entityData.set(SCAN_TICKS, 0);
        this.entityData.set(SCAN_MODE, 0);
        this.entityData.set(SCAN_LENGTH_X100, 0);
        this.scanVisualTotalTicks = 0;
        this.scanVisualTargetLengthX100 = 0;
        this.scanVisualPhaseOffset = 0.0;
    }

}
