/*
 * Runs a flying hostile drone mob whose server-side tick checks motor health, steers away from
 * lightning rods, and picks a player target. An alerted search target comes first, then the
 * nearest visible player, and the drone orbits that target and charges a laser shot that
 * ProjectileFlightRuntime launches. Four motors each carry their own health. Arrows passing near a
 * motor damage it, and the packed motor state mask then weakens steering, adds sinking and
 * lengthens cooldowns. A player hurting the drone or one of its motors alerts nearby drones of
 * three types, which then search around that player's last known eye position. Charge progress,
 * the combat flag, the motor mask and the scan beam values are synced to clients; all other
 * counters live only on the server.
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
import net.minecraft.world.phys.Vec3;

public final class Model2DroneEntity extends PathfinderMob {

    // ===== Tuning =====
    private static final double DETECTION_RANGE = 28.0D;
    /**
     * Squared so that distance checks compare against dx*dx+dy*dy+dz*dz without a square root; 28
     * gives 784.
     */
    private static final double DETECTION_RANGE_SQR = DETECTION_RANGE * DETECTION_RANGE;
    /**
     * findDetectablePlayer skips crouching players beyond this squared distance.
     */
    private static final double SNEAK_EMERGENCY_RANGE_SQR = 16.0D; // 4 blocks

    /**
     * Base horizontal radius in orbitTarget; the wobble of plus or minus 1.35 varies it from 5.75
     * to 8.45.
     */
    private static final double ORBIT_RADIUS = 7.1D;
    /**
     * Minimum dot product between the look vector and the direction to the player's eye; 0.10
     * admits players up to about 84 degrees off the look axis.
     */
    private static final double VISION_CONE_COS = 0.10D;
    /**
     * beginCharge draws the charge length from 30 to 44 inclusive, then adds extra ticks for lost
     * motors.
     */
    private static final int MIN_CHARGE_TICKS = 30;
    private static final int MAX_CHARGE_TICKS = 44;
    /**
     * In the last 7 charge ticks the lock beam is drawn while the target is visible, and the lock
     * sound plays on exactly tick 7.
     */
    private static final int LOCK_TICKS = 7;
    /**
     * alertToPlayer uses this as the minimum cooldown, tickCharge sets it when the final check
     * fails, and abortAttack adds 2 to 13 to it.
     */
    private static final int ABORT_COOLDOWN = 18;

    /**
     * An alert keeps the drone searching for 240 ticks. The radius is both the box inflation when
     * broadcasting alerts and the distance limit in findAlertTarget.
     */
    private static final int SEARCH_ALERT_TICKS = 240;
    private static final double SEARCH_ALERT_RADIUS = 36.0D;

    /**
     * Each motor starts at 8 health, is damaged at 4 or below and destroyed at 0.
     */
    private static final float MOTOR_MAX_HEALTH = 8.0F;
    private static final float BODY_ARROW_MULTIPLIER = 1.25F;
    private static final float MOTOR_ARROW_MULTIPLIER = 1.50F;
    /**
     * findMotorAlongSegment hard-codes the square of this value, 1.3456, so the two must be
     * changed together.
     */
    private static final double MOTOR_HIT_RADIUS = 1.16D;

    /**
     * Offsets from the entity position to each motor, also passed to DamagedFlightRuntime so its
     * effects line up with the hit positions.
     */
    private static final double MOTOR_SIDE_OFFSET = 1.42D;
    private static final double MOTOR_FORWARD_OFFSET = 1.42D;
    private static final double MOTOR_HEIGHT = 1.22D;

    private static final DustParticleOptions SCAN_HALO_PARTICLE =
        new DustParticleOptions(0xD96512, 0.74F);
    private static final DustParticleOptions SCAN_CORE_PARTICLE =
        new DustParticleOptions(0xFF9C26, 0.42F);
    private static final DustParticleOptions SCAN_HOT_PARTICLE =
        new DustParticleOptions(0xFFF0D0, 0.18F);
    /**
     * Drawn as the orbiting points around each charging muzzle.
     */
    private static final DustParticleOptions CHARGE_PARTICLE =
        new DustParticleOptions(0xFF8A22, 0.46F);
    /**
     * The LASER triple supplies the layered halo, core and hot particles for beams and impact
     * bursts, and LASER_CORE also glows at the eye late in a charge.
     */
    private static final DustParticleOptions LASER_HALO_PARTICLE =
        new DustParticleOptions(0x4FB6E8, 0.48F);
    private static final DustParticleOptions LASER_CORE_PARTICLE =
        new DustParticleOptions(0x78DCFF, 0.34F);
    private static final DustParticleOptions LASER_HOT_PARTICLE =
        new DustParticleOptions(0xEAFBFF, 0.16F);
    private static final DustParticleOptions HOVER_JET_HALO_PARTICLE =
        new DustParticleOptions(0xB95A10, 0.68F);
    private static final DustParticleOptions HOVER_JET_CORE_PARTICLE =
        new DustParticleOptions(0x78DCFF, 0.40F);
    private static final DustParticleOptions HOVER_JET_HOT_PARTICLE =
        new DustParticleOptions(0xD9F7FF, 0.20F);
    /**
     * Spark and smoke for motor hits; damageMotor picks their counts from the motor's new state.
     */
    private static final DustParticleOptions MOTOR_DAMAGE_SPARK =
        new DustParticleOptions(0xFFAA32, 0.34F);
    private static final DustParticleOptions MOTOR_DAMAGE_SMOKE =
        new DustParticleOptions(0x55585E, 0.38F);

    /**
     * Synced charge percent from 0 to 100, clamped by setChargeProgress; 0 means no charge is
     * running.
     */
    private static final EntityDataAccessor<Integer> CHARGE_PROGRESS =
        SynchedEntityData.defineId(Model2DroneEntity.class, EntityDataSerializers.INT);
    /**
     * Synced combat flag, also read by gunMuzzlePosition to push the muzzles outward.
     */
    private static final EntityDataAccessor<Boolean> COMBAT_ACTIVE =
        SynchedEntityData.defineId(Model2DroneEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Bits 0 to 7 hold two state bits per motor, and bits 8 to 10 hold the index plus one of the
     * last motor destroyed.
     */
    private static final EntityDataAccessor<Integer> MOTOR_STATE_MASK =
        SynchedEntityData.defineId(Model2DroneEntity.class, EntityDataSerializers.INT);

    // ===== Runtime =====
    private int attackCooldown = 39;
    /**
     * Counts down from currentChargeTotal; any value above 0 means a charge is in progress.
     */
    private int chargeTicks = 0;
    /**
     * Denominator for the charge percent, fixed when the charge begins.
     */
    private int currentChargeTotal = MIN_CHARGE_TICKS;
    /**
     * Consecutive ticks without sight of the target; a running charge aborts once this exceeds 5.
     */
    private int lostSightTicks = 0;
    private int wanderTicks = 0;
    /**
     * A random first delay of 90 to 189 ticks before the first hum.
     */
    private int ambientSoundTicks = randomInt(90, 190);
    /**
     * Entity id of the current target, or -1 for none; a change of id plays the acquire sound and
     * raises the cooldown.
     */
    private int lockedTargetId = -1;
    /**
     * -1 fires the left gun only, 1 the right gun only, and 0 both, because fireLaser tests with
     * <= 0 and >= 0.
     */
    private int selectedGun = 1;
    private Vec3 wanderTarget = Vec3.ZERO;

    /**
     * Nearest lightning rod found by the last scan, or null when there is none.
     */
    private BlockPos avoidanceRod;
    /**
     * A random first value of 0 to 24 staggers the first rod search between drones.
     */
    private int lightningRodScanTicks = randomInt(0, 25);

    /**
     * Search state: remaining ticks, the alerted player's id (-1 for none), and the eye position
     * the drone circles while searching.
     */
    private int searchTicks = 0;
    private int searchTargetId = -1;
    private Vec3 searchLastKnown = Vec3.ZERO;

    /**
     * Server-only health per motor; index i matches bits i*2 and i*2+1 of MOTOR_STATE_MASK.
     */
    private final float[] motorHealth = { MOTOR_MAX_HEALTH, MOTOR_MAX_HEALTH, MOTOR_MAX_HEALTH, MOTOR_MAX_HEALTH };

    /**
     * Synced scan beam values: remaining ticks, the mode (0 none, 1 idle, 2 search) and the beam
     * length in hundredths of a block.
     */
    private static final EntityDataAccessor<Integer> SCAN_TICKS =
        SynchedEntityData.defineId(Model2DroneEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> SCAN_MODE =
        SynchedEntityData.defineId(Model2DroneEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> SCAN_LENGTH_X100 =
        SynchedEntityData.defineId(Model2DroneEntity.class, EntityDataSerializers.INT);

    /**
     * Server-side scan animation state: the full duration, the full length in hundredths and a
     * random phase for the shimmer wave.
     */
    private int scanVisualTotalTicks;
    private int scanVisualTargetLengthX100;
    private double scanVisualPhaseOffset;

    public Model2DroneEntity(EntityType<? extends Model2DroneEntity> type, Level level) {
        super(type, level);
        // Starts without gravity; tick re-evaluates this every tick from the live motor count.
        setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder data) {
        super.defineSynchedData(data);
        // The defaults describe an idle drone with all motors healthy and no scan running.
        data.define(CHARGE_PROGRESS, 0);
        data.define(COMBAT_ACTIVE, false);
        data.define(MOTOR_STATE_MASK, 0);
        data.define(SCAN_TICKS, 0);
        data.define(SCAN_MODE, 0);
        data.define(SCAN_LENGTH_X100, 0);
    }

    public int getChargeProgress() {
        return this.entityData.get(CHARGE_PROGRESS);
    }

    public boolean isCombatActive() {
        return this.entityData.get(COMBAT_ACTIVE);
    }

    public int getMotorStateMask() {
        return this.entityData.get(MOTOR_STATE_MASK);
    }

    // Two bits per motor: 0 = healthy, 1 = damaged, 2 = destroyed
    public int getMotorState(int motorIndex) {
        // Multiplication binds tighter than the shift, and the shift tighter than the mask, so for
        // a mask of 0b1000 and motor 1 the shift by 2 leaves 0b10, which is state 2.
        return this.getMotorStateMask() >> motorIndex * 2 & 3;
    }

    /**
     * Damaged motors still count as alive; only state 2 is excluded.
     */
    public int getAliveMotorCount() {
        int alive = 0;

        for (int i = 0; i < 4; i++) {
            if (this.getMotorState(i) != 2) {
                alive++;
            }
        }

        return alive;
    }

    private void setChargeProgress(int progress) {
        // Clamps to 0 to 100 so the synced value stays a valid percent.
        this.entityData.set(CHARGE_PROGRESS, Math.max(0, Math.min(100, progress)));
    }

    private void setCombatActive(boolean active) {
        this.entityData.set(COMBAT_ACTIVE, active);
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return ModSounds.DRONE_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return ModSounds.DRONE_DEATH;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Arrow-like hits on the body deal 1.25 times the damage, so 4 becomes 5.
        float adjustedAmount = isArrowLikeDamage(source)
            ? amount * BODY_ARROW_MULTIPLIER
            : amount;
        boolean hurt = super.hurtServer(level, source, adjustedAmount);

        // Only a hit that landed and came from a player raises the alert, and it reaches this
        // drone as well.
        if (hurt && source.getEntity() instanceof Player player) {
            this.broadcastSearchAlert(level, player);
        }

        return hurt;
    }

    public void alertToPlayer(Player player) {
        // Players wearing an iron helmet are ignored here, as in isDetectable.
        if (player.getItemBySlot(EquipmentSlot.HEAD).getItem() == Items.IRON_HELMET) {
            return;
        }

        if (!player.isAlive() || player.isSpectator()) {
            return;
        }

        // Arms the search for 240 ticks around the player's current eye position and marks the
        // drone as in combat.
        this.searchTicks = SEARCH_ALERT_TICKS;
        this.searchTargetId = player.getId();
        this.searchLastKnown = targetEyePosition(player);
        this.setCombatActive(true);

        // A running charge is dropped without the disengage sound, and the cooldown is then raised
        // to at least 18.
        if (this.chargeTicks > 0) {
            this.abortAttack(false);
        }

        this.attackCooldown = Math.max(this.attackCooldown, ABORT_COOLDOWN);
    }

    private void broadcastSearchAlert(ServerLevel level, Player player) {
        // The inflated box contains this drone too, so the drone broadcasting the alert also
        // receives it.
        AABB bounds = this.getBoundingBox().inflate(SEARCH_ALERT_RADIUS);

        for (SphericalDroneEntity drone : level.getEntitiesOfClass(SphericalDroneEntity.class, bounds)) {
            drone.alertToPlayer(player);
        }

        for (Model2DroneEntity drone : level.getEntitiesOfClass(Model2DroneEntity.class, bounds)) {
            drone.alertToPlayer(player);
        }

        for (ModelADroneEntity drone : level.getEntitiesOfClass(ModelADroneEntity.class, bounds)) {
            drone.alertToPlayer(player);
        }
    }

    /**
     * 20 health and a follow range equal to the detection range of 28.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
            .add(Attributes.MAX_HEALTH, 20.0D)
            .add(Attributes.MOVEMENT_SPEED, 0.27D)
            .add(Attributes.FOLLOW_RANGE, DETECTION_RANGE);
    }

    @Override
    public void tick() {
        // Gravity is enabled only once every motor is destroyed; this is set before super.tick so
        // that tick's movement already uses it.
        setNoGravity(getAliveMotorCount() > 0);
        super.tick();

        // Everything below runs on the server only; clients just render the synced fields.
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }
        // Scan animation, arrow hits on the motors, projectile flight and damaged-motor effects
        // run every tick, before any steering and even with every motor down.
        tickScanVisualState();
        tickMotorProjectileHits(level);
        ProjectileFlightRuntime.tick(level, this);
        DamagedFlightRuntime.tick(
            level,
            this,
            getMotorStateMask(),
            tickCount,
            MOTOR_SIDE_OFFSET,
            MOTOR_FORWARD_OFFSET,
            MOTOR_HEIGHT,
            true);


        // With no motors left the drone drops its target and charge, loses 1.3 percent of its
        // horizontal speed per tick while falling, and its search timer keeps running down.
        if (getAliveMotorCount() <= 0) {
            setNoGravity(false);
            setCombatActive(false);

            if (chargeTicks > 0) {
                abortAttack(false);
            }

            setDeltaMovement(new Vec3(
                getDeltaMovement().x * 0.987D,
                getDeltaMovement().y,
                getDeltaMovement().z * 0.987D
            ));

            if (searchTicks > 0) {
                searchTicks--;
            }

            return;
        }

        setNoGravity(true);
        tickAmbientSound();
        spawnMotorThrusterParticles(level);

        if (searchTicks > 0) {
            searchTicks--;
        }

        // Lightning rod avoidance takes over the whole tick whenever it steers.
        if (handleLightningRodAvoidance(level)) {
            return;
        }

        // An alerted target outranks the nearest visible player, even when that player is outside
        // the vision cone.
        Player target = findAlertTarget(level);

        if (target == null) {
            target = findDetectablePlayer(level);
        }

        if (target == null) {
            // With no target but time left on the search, the drone keeps circling the last known
            // position.
            if (searchTicks > 0) {
                tickSearchState(level);
                return;
            }

            if (lockedTargetId != -1) {
                // A full reset plays the disengage sound only when a charge was actually running.
                abortAttack(true);
                lockedTargetId = -1;
            }

            setCombatActive(false);
            idleFlight(level);

            // Tries an idle scan every 14 ticks; beginScanVisual ignores the call while a scan is
            // still running.
            if (tickCount % 14 == 0) {
                spawnIdleScan(level);
            }

            return;
        }

        setCombatActive(true);

        // On a new target the cooldown is raised to at least 20 to 37 ticks, so the drone never
        // fires the moment it locks on.
        if (lockedTargetId != target.getId()) {
            lockedTargetId = target.getId();
            attackCooldown = Math.max(attackCooldown, randomInt(20, 38));
            playSound(ModSounds.DRONE_ACQUIRE, 0.38F, 1.78F);
        }

        // Facing the target also cancels any running scan beam.
        faceTarget(target);

        // Both a clear line of sight and the 84 degree cone are needed to count as visible.
        boolean visible = hasLineOfSight(target) && isWithinVisionCone(target);

        if (!visible) {
            lostSightTicks++;

            // Sight may be lost for up to 5 ticks before a running charge aborts.
            if (chargeTicks > 0 && lostSightTicks > 5) {
                abortAttack(false);
            }
        } else {
            lostSightTicks = 0;
        }

        // A running charge replaces orbiting: the drone holds position and the cooldown no longer
        // matters.
        if (chargeTicks > 0) {
            stabilizeForCharge(target);
            tickCharge(level, target, visible);
            return;
        }

        orbitTarget(target);

        if (!visible) {
            // While the target is hidden the cooldown creeps up by one per tick, capped at 46.
            attackCooldown = Math.min(46, attackCooldown + 1);

            if (tickCount % 16 == 0) {
                spawnTargetScan(level, target);
            }

            return;
        }

        if (attackCooldown > 0) {
            attackCooldown--;

            if (tickCount % 18 == 0) {
                spawnTargetScan(level, target);
            }

            return;
        }

        // A ready drone still passes up the shot 40 percent of the time and draws a fresh cooldown
        // of 18 to 41.
        if (ThreadLocalRandom.current().nextDouble() < 0.40D) {
            attackCooldown = randomInt(18, 42);
            return;
        }

        // beginCharge itself refuses to charge with one motor or fewer left.
        beginCharge();
    }

    private Player findAlertTarget(ServerLevel level) {
        // Returns the alerted player only while the search is active, within 36 blocks, detectable
        // and in line of sight; no vision cone is needed.
        if (searchTicks <= 0 || searchTargetId < 0) {
            return null;
        }

        for (Player player : level.players()) {
            if (player.getId() != searchTargetId) {
                continue;
            }

            if (!player.isAlive() || player.isSpectator()) {
                // A dead or spectating player ends the search at once, but an out-of-range or
                // hidden player only returns null and leaves the search running.
                this.searchTicks = 0;
                this.searchTargetId = -1;
                return null;
            }

            double dx = player.getX() - this.getX();
            double dy = player.getY() - this.getY();
            double dz = player.getZ() - this.getZ();
            double distanceSqr = dx * dx + dy * dy + dz * dz;

            if (distanceSqr > SEARCH_ALERT_RADIUS * SEARCH_ALERT_RADIUS || !isDetectable(player) || !hasLineOfSight(player)) {
                return null;
            }

            // Every sighting moves the search centre to the player's latest eye position.
            this.searchLastKnown = targetEyePosition(player);
            return player;
        }

        return null;
    }

    private void tickSearchState(ServerLevel level) {
        // Drops any locked target and running charge, then circles 3.4 blocks around the last
        // known point at a height of 1.65 plus or minus 0.35.
        setCombatActive(true);

        if (lockedTargetId != -1) {
            lockedTargetId = -1;

            if (chargeTicks > 0) {
                abortAttack(false);
            }
        }

        // At 0.105 radians per tick one full circle takes about 60 ticks; the id term gives each
        // drone its own starting angle.
        double angle = tickCount * 0.105D + getId() * 0.47D;
        double radius = 3.4D;
        double height = 1.65D + Math.sin(angle * 0.55D) * 0.35D;
        Vec3 target = new Vec3(
            searchLastKnown.x + Math.cos(angle) * radius,
            searchLastKnown.y + height,
            searchLastKnown.z + Math.sin(angle) * radius
        );

        steerToward(target, 0.028D, 0.24D);
        faceSearchPoint(searchLastKnown);

        // Tries a search scan every 4 ticks; calls made while a scan is running are ignored.
        if ((tickCount & 3) == 0) {
            spawnSearchScan(level);
        }

        if (searchTicks <= 0) {
            searchTargetId = -1;
            setCombatActive(false);
        }
    }

    /**
     * Turns to face a point, measured from 0.18 above the drone's feet.
     */
    private void faceSearchPoint(Vec3 point) {
        double dx = point.x - this.getX();
        double dy = point.y - (this.getY() + 0.18D);
        double dz = point.z - this.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);

        // Subtracting 90 matches the game's yaw, where 0 faces +Z: a point straight ahead on +Z
        // gives atan2(1, 0) = 90 degrees, so the yaw is 0.
        this.setYRot((float) (Math.atan2(dz, dx) * (180.0D / Math.PI)) - 90.0F);
        // The pitch is negated because a positive game pitch looks down, so a point above the
        // drone gives a negative pitch.
        this.setXRot((float) -(Math.atan2(dy, horizontal) * (180.0D / Math.PI)));
    }

    private Player findDetectablePlayer(ServerLevel level) {
        // Picks the nearest player that passes every filter; starting just above the squared range
        // lets any player at exactly 28 blocks qualify.
        Player closest = null;
        double bestDistance = DETECTION_RANGE_SQR + 0.001D;

        for (Player player : level.players()) {
            if (!isDetectable(player)) {
                continue;
            }

            double dx = player.getX() - this.getX();
            double dy = player.getY() - this.getY();
            double dz = player.getZ() - this.getZ();
            double distanceSqr = dx * dx + dy * dy + dz * dz;

            // A crouching player must also be within 4 blocks, even when visible and inside the
            // cone.
            if (distanceSqr > DETECTION_RANGE_SQR
                || !hasLineOfSight(player)
                || !isWithinVisionCone(player)
                || (player.isCrouching() && distanceSqr > SNEAK_EMERGENCY_RANGE_SQR)) {
                continue;
            }

            if (distanceSqr < bestDistance) {
                bestDistance = distanceSqr;
                closest = player;
            }
        }

        return closest;
    }

    private boolean isWithinVisionCone(Player player) {
        // Measured from this class's own eye position, which sits 0.74 ahead of the body.
        Vec3 toPlayer = targetEyePosition(player).subtract(eyePosition());

        // A player at the same point as the eye counts as inside the cone, so a zero vector is
        // never normalized.
        if (toPlayer.lengthSqr() < 0.0001D) {
            return true;
        }

        return this.getLookAngle().normalize().dot(toPlayer.normalize()) >= VISION_CONE_COS;
    }

    /**
     * Hidden when wearing an iron helmet, dead, spectating, holding an iron block in either hand,
     * or standing in tall cover.
     */
    private boolean isDetectable(Player player) {
        if (player.getItemBySlot(EquipmentSlot.HEAD).getItem() == Items.IRON_HELMET) {
            return false;
        }

        if (!player.isAlive() || player.isSpectator()) {
            return false;
        }

        if (player.getMainHandItem().getItem() == Items.IRON_BLOCK
            || player.getOffhandItem().getItem() == Items.IRON_BLOCK) {
            return false;
        }

        return !isHiddenByTallVegetation(player);
    }

    private boolean isHiddenByTallVegetation(Player player) {
        // Checks the block at the player's feet and the blocks directly above and below it.
        BlockPos base = player.blockPosition();

        return isTallCover(level().getBlockState(base).getBlock())
            || isTallCover(level().getBlockState(base.above()).getBlock())
            || isTallCover(level().getBlockState(base.below()).getBlock());
    }

    private static boolean isTallCover(Block block) {
        return block == Blocks.TALL_GRASS
            || block == Blocks.LARGE_FERN
            || block == Blocks.TALL_DRY_GRASS;
    }

    private void beginCharge() {
        // With one motor or fewer no charge begins, and the cooldown is held at 38 or more.
        int aliveMotors = getAliveMotorCount();

        if (aliveMotors <= 1) {
            attackCooldown = Math.max(attackCooldown, 38);
            return;
        }

        ThreadLocalRandom random = ThreadLocalRandom.current();
        // Lost motors lengthen the charge: with 2 motors a roll of 36 becomes 48 ticks.
        int extra = aliveMotors == 2 ? 12 : aliveMotors == 3 ? 5 : 0;

        currentChargeTotal = random.nextInt(MIN_CHARGE_TICKS, MAX_CHARGE_TICKS + 1) + extra;
        chargeTicks = currentChargeTotal;

        double roll = random.nextDouble();
        // Both guns are chosen 12 percent of the time, the left gun 44 percent and the right gun
        // 44 percent.
        selectedGun = roll < 0.12D ? 0 : roll < 0.56D ? -1 : 1;

        // Setting progress to 1 shows clients a charge at once, before the first tickCharge runs.
        setChargeProgress(1);
        playSound(ModSounds.DRONE_CHARGE, 0.58F, (float) random.nextDouble(0.80D, 0.92D));
    }

    private void tickCharge(ServerLevel level, Player target, boolean visible) {
        // Losing detectability or leaving the 28 block range is a full reset with the disengage
        // sound; lost sight aborts without it.
        if (!isDetectable(target)) {
            abortAttack(true);
            return;
        }

        double dx = target.getX() - this.getX();
        double dy = target.getY() - this.getY();
        double dz = target.getZ() - this.getZ();

        if (dx * dx + dy * dy + dz * dz > DETECTION_RANGE_SQR) {
            abortAttack(true);
            return;
        }

        if (!visible && lostSightTicks > 5) {
            abortAttack(false);
            return;
        }

        // With a total of 40 and 10 ticks left, (40 - 10) / 40 * 100 gives 75. On the first tick
        // the result is 0, which the clamp lifts to 1 so that clients still see a charge.
        int progress = (int) Math.round(
            (double) (currentChargeTotal - chargeTicks) / currentChargeTotal * 100.0D
        );
        progress = Math.max(1, Math.min(100, progress));

        setChargeProgress(progress);
        spawnChargeParticles(level, progress / 100.0D);

        if (chargeTicks <= LOCK_TICKS && visible) {
            // The lock beam is drawn on even ticks only.
            if ((chargeTicks & 1) == 0) {
                spawnGlowBeam(level, eyePosition(), targetEyePosition(target), true);
            }

            if (chargeTicks == LOCK_TICKS) {
                playSound(ModSounds.DRONE_LOCK, 0.39F, 1.0F);
            }
        }

        // The decrement comes after the visuals, so the lock sound fires on the tick whose count
        // starts at 7 and the shot on the tick that reaches 0.
        chargeTicks--;

        if (chargeTicks > 0) {
            return;
        }

        // One last check on the firing tick: if the target is hidden or undetectable, nothing
        // fires and only the 18 tick cooldown is set.
        if (!visible || !isDetectable(target)) {
            attackCooldown = ABORT_COOLDOWN;
        } else {
            fireLaser(level, target);
            attackCooldown = choosePostFireCooldown();
        }

        // Resetting progress to 0 tells clients the charge has ended.
        setChargeProgress(0);
    }

    private int choosePostFireCooldown() {
        // The base is 52 to 96 ticks, a 27 percent chance adds 26 to 51, and lost motors add 12,
        // 30 or 65. For example, 70 with 2 motors left becomes 100.
        ThreadLocalRandom random = ThreadLocalRandom.current();
        int cooldown = random.nextInt(52, 97);

        if (random.nextDouble() < 0.27D) {
            cooldown += random.nextInt(26, 52);
        }

        int aliveMotors = getAliveMotorCount();

        if (aliveMotors == 3) {
            cooldown += 12;
        } else if (aliveMotors == 2) {
            cooldown += 30;
        } else if (aliveMotors <= 1) {
            cooldown += 65;
        }

        return cooldown;
    }

    private void abortAttack(boolean fullReset) {
        // Records whether a charge was running before the reset, so the disengage sound only
        // follows real charges.
        boolean wasActive = chargeTicks > 0 || getChargeProgress() > 0;
        chargeTicks = 0;
        setChargeProgress(0);
        // The new cooldown is 20 to 31 ticks. The locked target id is left alone; callers clear it
        // themselves.
        attackCooldown = ABORT_COOLDOWN + randomInt(2, 14);
        lostSightTicks = 0;

        if (fullReset && wasActive) {
            playSound(ModSounds.DRONE_DISENGAGE, 0.30F, 1.65F);
        }
    }

    private boolean handleLightningRodAvoidance(ServerLevel level) {
        // Searches for a rod only when the counter expires, then waits RESCAN_TICKS before
        // searching again.
        lightningRodScanTicks--;

        if (lightningRodScanTicks <= 0) {
            avoidanceRod = LightningRodAvoidance.findNearbyRod(level, blockPosition(), LightningRodAvoidance.SEARCH_RADIUS);
            lightningRodScanTicks = LightningRodAvoidance.RESCAN_TICKS;
        }

        if (avoidanceRod == null) {
            return false;
        }

        // If the rod block is gone, the reference is dropped and the counter is set to 0 so the
        // next tick searches again.
        if (!LightningRodAvoidance.isLightningRod(level, avoidanceRod)) {
            avoidanceRod = null;
            lightningRodScanTicks = 0;
            return false;
        }

        // Uses only horizontal distance from the rod's block centre, so height does not matter.
        double dx = getX() - (avoidanceRod.getX() + 0.5D);
        double dz = getZ() - (avoidanceRod.getZ() + 0.5D);
        double horizontalDistanceSqr = dx * dx + dz * dz;

        if (horizontalDistanceSqr > LightningRodAvoidance.AVOIDANCE_START_RADIUS * LightningRodAvoidance.AVOIDANCE_START_RADIUS) {
            return false;
        }

        // Avoidance drops any target and charge, so the drone cannot attack while it flees.
        if (chargeTicks > 0 || lockedTargetId != -1) {
            abortAttack(false);
            lockedTargetId = -1;
        }

        setCombatActive(false);

        Vec3 horizontalOffset = new Vec3(dx, 0.0D, dz);
        Vec3 escape;

        // Directly above the rod there is no offset to push along, so a direction that turns with
        // the id and tick count is used instead.
        if (horizontalOffset.lengthSqr() < 0.0001D) {
            double angle = getId() * 0.73D + tickCount * 0.07D;
            escape = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
        } else {
            escape = horizontalOffset.normalize();
        }

        // Steers toward a point 10 blocks directly away from the rod at the drone's own height,
        // and pushes harder inside the protection radius.
        double escapeDistance = 10.0D;
        double targetX = getX() + escape.x * escapeDistance;
        double targetZ = getZ() + escape.z * escapeDistance;

        double influence = horizontalDistanceSqr <= LightningRodAvoidance.PROTECTION_RADIUS * LightningRodAvoidance.PROTECTION_RADIUS ? 0.082D : 0.060D;
        steerToward(new Vec3(targetX, getY(), targetZ), influence, 0.34D);
        facePatrolDirection(getDeltaMovement());

        // Returning true makes tick skip targeting for the rest of this tick.
        return true;
    }

    private void faceTarget(Player player) {
        // Facing a target ends any scan beam immediately.
        stopScanVisual();
    
        double dx = player.getX() - this.getX();
        // Aims at the player's eye from 0.18 above the drone's feet, using the same yaw rule as
        // faceSearchPoint.
        double dy = player.getEyeY() - (this.getY() + 0.18D);
        double dz = player.getZ() - this.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);

        this.setYRot((float) (Math.atan2(dz, dx) * (180.0D / Math.PI)) - 90.0F);
        this.setXRot((float) -(Math.atan2(dy, horizontal) * (180.0D / Math.PI)));
    }

    private void facePatrolDirection(Vec3 movement) {
        // Turns only when horizontal speed is above about 0.028 per tick, and then covers a fifth
        // of the wrapped yaw difference each tick.
        if (movement.horizontalDistanceSqr() > 0.0008D) {
            float targetYaw = (float) (Math.atan2(movement.z, movement.x) * (180.0D / Math.PI)) - 90.0F;
            float diff = com.drabetia.skydrones.Math.wrapDegrees(targetYaw - this.getYRot());

            this.setYRot(this.getYRot() + diff * 0.20F);
        }

        // The pitch is fixed at a slight downward tilt whether or not the drone turned.
        this.setXRot(2.5F);
    }

    private void orbitTarget(Player player) {
        // At 0.04 radians per tick one orbit takes about 157 ticks; the id offsets spread drones
        // that share a target around the circle.
        double angle = tickCount * 0.040D + getId() * 0.73D;
        double wobble = Math.sin(tickCount * 0.021D + getId()) * 1.35D;

        Vec3 orbit = new Vec3(
            player.getX() + Math.cos(angle) * (ORBIT_RADIUS + wobble),
            player.getY() + 2.2D + Math.sin(angle * 0.63D) * 0.75D,
            player.getZ() + Math.sin(angle) * (ORBIT_RADIUS + wobble)
        );

        steerToward(orbit, 0.033D, 0.29D);
    }

    private void stabilizeForCharge(Player target) {
        // The anchor keeps the drone's own x and z at 1.8 above the target's feet, so only the
        // height is corrected.
        Vec3 anchor = new Vec3(this.getX(), target.getY() + 1.8D, this.getZ());
        Vec3 toAnchor = anchor.subtract(this.position());
        // Keeps 72 percent of the current velocity and adds a 0.01 nudge toward the anchor when it
        // is more than 0.2 blocks away.
        Vec3 velocity = getDeltaMovement().scale(0.72D);

        if (toAnchor.lengthSqr() > 0.04D) {
            velocity = velocity.add(toAnchor.normalize().scale(0.010D));
        }

        // 0.005625 is 0.075 squared, so the speed is capped at 0.075 while charging.
        if (velocity.lengthSqr() > 0.005625D) {
            velocity = velocity.normalize().scale(0.075D);
        }

        setDeltaMovement(velocity);
    }

    private void idleFlight(ServerLevel level) {
        ThreadLocalRandom random = ThreadLocalRandom.current();

        // Picks a new point when the timer ends or the drone is within about 1.4 blocks of the old
        // one.
        if (--wanderTicks <= 0 || this.position().distanceToSqr(wanderTarget) < 2.0D) {
            wanderTarget = this.position().add(
                random.nextDouble(-9.0D, 9.0D),
                random.nextDouble(-4.1D, 2.1D),
                random.nextDouble(-9.0D, 9.0D)
            );
            wanderTicks = random.nextInt(72, 151);
        }

        steerToward(wanderTarget, 0.019D, 0.19D);
        facePatrolDirection(getDeltaMovement());
    }

    private void steerToward(Vec3 target, double acceleration, double maxSpeed) {
        // The goal first passes through FlightPathingRuntime.adjustTarget, and the drone moves
        // toward the point it returns.
        Vec3 focused = FlightPathingRuntime.adjustTarget(
            (ServerLevel) this.level(),
            this,
            target,
            1.06D,
            0.82D);
        int aliveMotors = getAliveMotorCount();
        double control = motorControlFactor();
        Vec3 direction = focused.subtract(this.position());
        // Drag is lighter with two or fewer motors, so a crippled drone keeps 93 percent of its
        // speed instead of 90 percent.
        Vec3 movement = getDeltaMovement().scale(aliveMotors <= 2 ? 0.930D : 0.900D);

        // Very close targets add no thrust, which also avoids normalizing a near-zero vector.
        if (direction.lengthSqr() > 0.010D) {
            movement = movement.add(direction.normalize().scale(acceleration * control));
        }

        movement = movement.add(motorFailureDrift());

        // Lost motors add a constant sink each tick. A diagonal pair of survivors sinks less than
        // a same-side pair.
        if (aliveMotors == 3) {
            movement = movement.add(0.0D, -0.002D, 0.0D);
        } else if (aliveMotors == 2) {
            movement = movement.add(0.0D, remainingMotorsOpposite() ? -0.005D : -0.009D, 0.0D);
        } else if (aliveMotors == 1) {
            movement = movement.add(0.0D, -0.019D, 0.0D);
        }

        // The cap scales with control: 3 motors and a maximum of 0.29 give 0.2436. A control of 0
        // would skip the cap, but every path that steers runs only after tick has returned for
        // zero motors.
        double safeMaxSpeed = maxSpeed * control;

        if (safeMaxSpeed > 0.001D && movement.lengthSqr() > safeMaxSpeed * safeMaxSpeed) {
            movement = movement.normalize().scale(safeMaxSpeed);
        }

        setDeltaMovement(movement);
    }

    private void fireLaser(ServerLevel level, Player target) {
        Vec3 targetEye = targetEyePosition(target);

        // selectedGun 0 passes both tests, so both guns fire.
        if (selectedGun <= 0) {
            Vec3 leftMuzzle = gunMuzzlePosition(-1);
            ProjectileFlightRuntime.launch(
                level,
                this,
                target,
                leftMuzzle,
                this.clipToTerrain(level, leftMuzzle, targetEye),
                SkyParticles.PROJECTILE_HALO,
                SkyParticles.PROJECTILE_CORE,
                SkyParticles.PROJECTILE_HOT,
                4.0F,
                1.35D);
        }

        if (selectedGun >= 0) {
            Vec3 rightMuzzle = gunMuzzlePosition(1);
            ProjectileFlightRuntime.launch(
                level,
                this,
                target,
                rightMuzzle,
                this.clipToTerrain(level, rightMuzzle, targetEye),
                SkyParticles.PROJECTILE_HALO,
                SkyParticles.PROJECTILE_CORE,
                SkyParticles.PROJECTILE_HOT,
                4.0F,
                1.35D);
        }

        playSound(ModSounds.DRONE_FIRE, 0.80F, (float) ThreadLocalRandom.current().nextDouble(0.76D, 0.88D));
    }

    private void spawnChargeParticles(ServerLevel level, double progress) {
        // The right gun's particles start half a turn (pi) ahead, so the two guns' points do not
        // line up.
        if (selectedGun <= 0) {
            spawnGunChargeParticles(level, gunMuzzlePosition(-1), progress, 0.0D);
        }

        if (selectedGun >= 0) {
            spawnGunChargeParticles(level, gunMuzzlePosition(1), progress, Math.PI);
        }

        // Above 68 percent charge, one extra particle glows at the eye on even ticks.
        if (progress > 0.68D && (tickCount & 1) == 0) {
            Vec3 eye = eyePosition();
            level.sendParticles(
                LASER_CORE_PARTICLE,
                true,
                true,
                eye.x,
                eye.y,
                eye.z,
                1,
                0.02D,
                0.02D,
                0.02D,
                0.0D
            );
        }
    }

    private void spawnGunChargeParticles(ServerLevel level, Vec3 muzzle, double progress, double angleOffset) {
        // The radius shrinks from 0.68 at zero charge to 0.06 at full charge, so the points close
        // in on the muzzle.
        double orbitRadius = 0.62D * (1.0D - progress) + 0.06D;
        double angle = tickCount * 0.78D + angleOffset;
        // Two points spread evenly around the circle, or three once the charge passes 72 percent.
        int points = progress > 0.72D ? 3 : 2;

        for (int i = 0; i < points; i++) {
            double theta = angle + Math.PI * 2.0D * i / points;
            double x = muzzle.x + Math.cos(theta) * orbitRadius;
            // The vertical motion uses a 1.6 times frequency and a 0.42 scale, giving a flattened,
            // wavy orbit.
            double y = muzzle.y + Math.sin(theta * 1.6D) * orbitRadius * 0.42D;
            double z = muzzle.z + Math.sin(theta) * orbitRadius;

            level.sendParticles(
                CHARGE_PARTICLE,
                true,
                true,
                x,
                y,
                z,
                1,
                0.0D,
                0.0D,
                0.0D,
                0.0D
            );
        }
    }

    private void spawnImpactBurst(ServerLevel level, Vec3 impact) {
        // Three layered puffs at one point, each smaller and tighter than the last.
        level.sendParticles(
            LASER_HALO_PARTICLE,
            true,
            true,
            impact.x,
            impact.y,
            impact.z,
            3,
            0.080D,
            0.080D,
            0.080D,
            0.004D
        );
        level.sendParticles(
            LASER_CORE_PARTICLE,
            true,
            true,
            impact.x,
            impact.y,
            impact.z,
            2,
            0.035D,
            0.035D,
            0.035D,
            0.002D
        );
        level.sendParticles(
            LASER_HOT_PARTICLE,
            true,
            true,
            impact.x,
            impact.y,
            impact.z,
            1,
            0.015D,
            0.015D,
            0.015D,
            0.0D
        );
    }

    private Vec3 clipToTerrain(ServerLevel level, Vec3 start, Vec3 end) {
        // Stops at collision shapes and ignores fluids, so the returned point is the block hit or
        // the unchanged end when nothing is in the way.
        ClipContext context = new ClipContext(
            start,
            end,
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE,
            this
        );

        return level.clip(context).getLocation();
    }

    private void spawnGlowBeam(ServerLevel level, Vec3 start, Vec3 end, boolean lockIndicator) {
        // The lock indicator is drawn as two dotted particle lines, a halo and a denser core.
        if (lockIndicator) {
            spawnBeam(level, start, end, LASER_HALO_PARTICLE, 1.45D, 0.006D);
            spawnBeam(level, start, end, LASER_CORE_PARTICLE, 2.30D, 0.000D);
            return;
        }

        Vec3 direction = end.subtract(start).normalize();

        // With a count of 0 the server sends one particle whose offset values act as its motion,
        // scaled by the last argument, so each layer shoots along the beam direction at its own
        // speed.
        level.sendParticles(
            LASER_HALO_PARTICLE,
            true,
            true,
            start.x,
            start.y,
            start.z,
            0,
            direction.x * 1.55D,
            direction.y * 1.55D,
            direction.z * 1.55D,
            1.0D
        );
        level.sendParticles(
            LASER_CORE_PARTICLE,
            true,
            true,
            start.x,
            start.y,
            start.z,
            0,
            direction.x * 1.78D,
            direction.y * 1.78D,
            direction.z * 1.78D,
            1.0D
        );
        level.sendParticles(
            LASER_HOT_PARTICLE,
            true,
            true,
            start.x,
            start.y,
            start.z,
            0,
            direction.x * 2.02D,
            direction.y * 2.02D,
            direction.z * 2.02D,
            1.0D
        );
    }

    private void spawnMotorThrusterParticles(ServerLevel level) {
        // Emits only on even ticks.
        if ((tickCount & 1) != 0) {
            return;
        }

        Vec3 movement = getDeltaMovement();
        // The jet trails against horizontal motion at 18 percent and always points down at least
        // 0.11, plus up to 0.08 more with vertical speed.
        double downX = -(movement.x * 0.18D);
        double downZ = -(movement.z * 0.18D);
        double downY = -0.11D - Math.min(Math.abs(movement.y) * 0.22D, 0.08D);

        double x = getX();
        // Starts just above the bottom of the bounding box.
        double y = getBoundingBox().minY + 0.10D;
        double z = getZ();

        level.sendParticles(
            SkyParticles.THRUSTER_CORE,
            true,
            true,
            x,
            y,
            z,
            0,
            downX,
            downY,
            downZ,
            0.0D
        );
        level.sendParticles(
            SkyParticles.THRUSTER_HOT,
            true,
            true,
            x,
            y + 0.03D,
            z,
            0,
            downX * 0.55D,
            downY * 0.82D,
            downZ * 0.55D,
            0.0D
        );

        // A third, slower particle is added every fourth tick.
        if ((tickCount & 3) == 0) {
            level.sendParticles(
                SkyParticles.THRUSTER_HOT,
                true,
                true,
                x,
                y + 0.015D,
                z,
                0,
                downX * 0.24D,
                downY * 0.65D,
                downZ * 0.24D,
                0.0D
            );
        }
    }

    private void tickMotorProjectileHits(ServerLevel level) {
        // Looks for arrow-like entities within 2.8 blocks of the body and checks their path
        // against the motors.
        AABB bounds = this.getBoundingBox().inflate(2.8D);

        for (Entity entity : level.getEntitiesOfClass(Entity.class, bounds)) {
            // Projectiles count as arrows when their class's simple name contains "arrow" in any
            // case.
            if (entity == this || !entity.getClass().getSimpleName().toLowerCase().contains("arrow")) {
                continue;
            }

            Vec3 impact = entity.position();
            Vec3 velocity = entity.getDeltaMovement();
            // The previous position is rebuilt by subtracting one tick of velocity, giving the
            // segment the arrow covered this tick.
            Vec3 previous = new Vec3(
                impact.x - velocity.x,
                impact.y - velocity.y,
                impact.z - velocity.z
            );

            int motorIndex = findMotorAlongSegment(previous, impact);
            if (motorIndex < 0) {
                continue;
            }

            // Damage is the arrow's speed clamped to 2 to 4, then multiplied by 1.5. A speed of 3
            // gives 4.5, taking a healthy motor from 8 to 3.5, which is the damaged state.
            float damage = (float) Math.max(2.0D, Math.min(4.0D, Math.sqrt(
                velocity.x * velocity.x + velocity.y * velocity.y + velocity.z * velocity.z)));

            // Blame goes to the owner when that is a player, otherwise to the nearest live player
            // within 48 blocks of the impact.
            Player shooter = projectileOwner(entity);
            if (shooter == null) {
                shooter = nearestPlayerTo(level, impact, 48.0D);
            }

            damageMotor(level, motorIndex, damage * MOTOR_ARROW_MULTIPLIER, shooter);

            try {
                // The arrow is removed through reflection so it cannot hit the motor again next
                // tick; a missing method is silently ignored.
                entity.getClass().getMethod("discard").invoke(entity);
            } catch (final ReflectiveOperationException ignored) {
            }
        }
    }

    private int findMotorAlongSegment(Vec3 from, Vec3 to) {
        // Returns the closest motor that is not destroyed and lies within the hit radius of the
        // segment, or -1 if none does. With <=, a later motor at exactly the same distance wins.
        double bestDistance = 1.3456D; // MOTOR_HIT_RADIUS squared
        int bestIndex = -1;

        for (int i = 0; i < 4; i++) {
            if (getMotorState(i) == 2) {
                continue;
            }

            double distanceSqr = pointSegmentDistanceSqr(motorWorldPosition(i), from, to);
            if (distanceSqr <= bestDistance) {
                bestDistance = distanceSqr;
                bestIndex = i;
            }
        }

        return bestIndex;
    }

    private static double pointSegmentDistanceSqr(Vec3 point, Vec3 start, Vec3 end) {
        double dx = end.x - start.x;
        double dy = end.y - start.y;
        double dz = end.z - start.z;

        double px = point.x - start.x;
        double py = point.y - start.y;
        double pz = point.z - start.z;

        // Projects the point onto the segment, clamps the projection to the segment's ends, and
        // returns the squared distance to that closest point. From (0,0,0) to (2,0,0) with the
        // point at (1,1,0), t is 0.5 and the result is 1.
        double lengthSqr = dx * dx + dy * dy + dz * dz;
        // A segment of near-zero length is treated as its start point, so there is no division by
        // zero.
        double t = lengthSqr < 0.00000001D
            ? 0.0D
            : Math.max(0.0D, Math.min(1.0D, (px * dx + py * dy + pz * dz) / lengthSqr));

        double cx = start.x + dx * t - point.x;
        double cy = start.y + dy * t - point.y;
        double cz = start.z + dz * t - point.z;

        return cx * cx + cy * cy + cz * cz;
    }

    private Player projectileOwner(Entity projectile) {
        try {
            // Finds the owner through reflection; anything other than a player, or a missing
            // method, gives null.
            Object owner = projectile.getClass().getMethod("getOwner").invoke(projectile);
            return owner instanceof Player player ? player : null;
        } catch (final ReflectiveOperationException ignored) {
            return null;
        }
    }

    private Player nearestPlayerTo(ServerLevel level, Vec3 origin, double maxDistance) {
        Player nearest = null;
        // Distances are measured to the eye height, and with a strict comparison a player at
        // exactly maxDistance is not chosen.
        double nearestDistance = maxDistance * maxDistance;

        for (Player player : level.players()) {
            if (!player.isAlive() || player.isSpectator()) {
                continue;
            }

            double dx = player.getX() - origin.x;
            double dy = player.getEyeY() - origin.y;
            double dz = player.getZ() - origin.z;
            double distanceSqr = dx * dx + dy * dy + dz * dz;

            if (distanceSqr < nearestDistance) {
                nearestDistance = distanceSqr;
                nearest = player;
            }
        }

        return nearest;
    }

    private static boolean isArrowLikeDamage(DamageSource source) {
        try {
            // Uses the damage source's direct entity, so it is the arrow itself that is checked,
            // not the shooter.
            Object direct = source.getClass().getMethod("getDirectEntity").invoke(source);
            return direct != null && direct.getClass().getSimpleName().toLowerCase().contains("arrow");
        } catch (final ReflectiveOperationException ignored) {
            return false;
        }
    }

    private void damageMotor(ServerLevel level, int motorIndex, float amount, Player sourcePlayer) {
        // Out-of-range indexes and already destroyed motors take no damage, so a destroyed motor
        // cannot be hit again.
        if (motorIndex < 0 || motorIndex >= 4 || getMotorState(motorIndex) == 2) {
            return;
        }

        // Health stops at 0; the mask update must come before the destroyed-motor record, because
        // that record reads the new state from the mask.
        motorHealth[motorIndex] = Math.max(0.0F, motorHealth[motorIndex] - amount);
        updateMotorStateMask();
        rememberDestroyedMotorIfNeeded(motorIndex);

        Vec3 motor = motorWorldPosition(motorIndex);
        int motorState = getMotorState(motorIndex);

        // A destroyed motor gives 10 sparks and 6 smoke puffs; a damaged one gives 5 and 2. A
        // motor that is still healthy gives sparks only.
        level.sendParticles(
            MOTOR_DAMAGE_SPARK,
            true,
            true,
            motor.x,
            motor.y,
            motor.z,
            motorState == 2 ? 10 : 5,
            0.130D,
            0.110D,
            0.130D,
            0.0D);

        if (motorState >= 1) {
            level.sendParticles(
                MOTOR_DAMAGE_SMOKE,
                true,
                true,
                motor.x,
                motor.y,
                motor.z,
                motorState == 2 ? 6 : 2,
                0.130D,
                0.100D,
                0.130D,
                0.0D);
        }

        playSound(
            ModSounds.DRONE_HURT,
            motorState == 2 ? 0.72F : 0.46F,
            motorState == 2 ? 0.66F : 0.84F);

        // A player who damages a motor triggers the same search alert as a body hit.
        if (sourcePlayer != null) {
            broadcastSearchAlert(level, sourcePlayer);
        }

        // Losing a motor down to one left cancels any running charge, matching the rule in
        // beginCharge.
        if (motorState == 2 && getAliveMotorCount() <= 1 && chargeTicks > 0) {
            abortAttack(false);
        }
    }

    private void updateMotorStateMask() {
        // Keep everything above the low byte (per-motor states live in the low 8 bits)
        int mask = this.entityData.get(MOTOR_STATE_MASK) & ~0xFF;

        for (int i = 0; i < 4; i++) {
            // More than 4 health is healthy, more than 0 up to 4 is damaged, and 0 is destroyed.
            // Health of {8, 3, 0, 8} gives states 0, 1, 2, 0 and low bits 0x24.
            int state = motorHealth[i] <= 0.0F
                ? 2
                : motorHealth[i] <= MOTOR_MAX_HEALTH * 0.5F
                    ? 1
                    : 0;
            mask |= (state & 3) << i * 2;
        }

        this.entityData.set(MOTOR_STATE_MASK, mask);
    }

    private Vec3 motorWorldPosition(int motorIndex) {
        // Yaw 0 gives forward (0,0,1) and right (1,0,0), so motor 0 sits at (-1.42, 1.22, 1.42)
        // from the entity position.
        double yaw = Math.toRadians(getYRot());
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
        Vec3 right = new Vec3(Math.cos(yaw), 0.0D, Math.sin(yaw));
        // Motors 0 and 2 sit on the negative right side, and motors 0 and 1 on the positive
        // forward side.
        double rightSign = motorIndex == 0 || motorIndex == 2 ? -1.0D : 1.0D;
        double forwardSign = motorIndex == 0 || motorIndex == 1 ? 1.0D : -1.0D;

        return position()
            .add(0.0D, MOTOR_HEIGHT, 0.0D)
            .add(right.scale(rightSign * MOTOR_SIDE_OFFSET))
            .add(forward.scale(forwardSign * MOTOR_FORWARD_OFFSET));
    }

    private boolean remainingMotorsOpposite() {
        if (getAliveMotorCount() != 2) {
            return false;
        }

        boolean m0 = getMotorState(0) != 2;
        boolean m1 = getMotorState(1) != 2;
        boolean m2 = getMotorState(2) != 2;
        boolean m3 = getMotorState(3) != 2;

        // Pairs 0 and 3, and 1 and 2, sit diagonally across the body, so a surviving diagonal pair
        // counts as opposite.
        return (m0 && m3) || (m1 && m2);
    }

    private double motorControlFactor() {
        // Control falls with each lost motor; a diagonal pair keeps 0.62 of the control, a
        // same-side pair only 0.46.
        int alive = getAliveMotorCount();

        if (alive >= 4) {
            return 1.0D;
        }

        if (alive == 3) {
            return 0.84D;
        }

        if (alive == 2) {
            return remainingMotorsOpposite() ? 0.62D : 0.46D;
        }

        if (alive == 1) {
            return 0.26D;
        }

        return 0.0D;
    }

    private Vec3 motorFailureDrift() {
        // DamagedFlightRuntime computes the drift impulse from the motor mask, the tick count and
        // whether the surviving pair is opposite.
        return DamagedFlightRuntime.flightImpulse(
            this,
            getMotorStateMask(),
            tickCount,
            remainingMotorsOpposite(),
            true);
    }

    private void tickAmbientSound() {
        // Plays the hum when the counter expires, then waits 160 to 360 ticks before the next one.
        if (--ambientSoundTicks > 0) {
            return;
        }

        ThreadLocalRandom random = ThreadLocalRandom.current();
        playSound(
            ModSounds.DRONE_FLYING_HUM,
            0.24F,
            (float) random.nextDouble(0.92D, 1.08D)
        );
        ambientSoundTicks = random.nextInt(160, 361);
    }

    private Vec3 eyePosition() {
        // A point 0.74 ahead along the yaw and 0.12 up; pitch is ignored.
        double yaw = Math.toRadians(getYRot());
        return new Vec3(
            this.getX() - Math.sin(yaw) * 0.74D,
            this.getY() + 0.12D,
            this.getZ() + Math.cos(yaw) * 0.74D
        );
    }

    /**
     * side flips only the right term, while both muzzles share the +0.82 forward offset. The
     * extension grows in combat and with charge. For example, full charge in combat gives 1.02 +
     * 0.12 + 0.16 = 1.30.
     */
    private Vec3 gunMuzzlePosition(int side) {
        double yaw = Math.toRadians(getYRot());
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
        Vec3 right = new Vec3(Math.cos(yaw), 0.0D, Math.sin(yaw));

        // Reads the synced percent back, so the muzzles spread gradually as the charge builds.
        double charge = getChargeProgress() / 100.0D;
        double combatExtension = isCombatActive() ? 0.12D : 0.0D;

        return position()
            .add(0.0D, 0.08D, 0.0D)
            .add(forward.scale(0.82D))
            .add(right.scale(side * (1.02D + combatExtension + charge * 0.16D)));
    }

    private static Vec3 targetEyePosition(Player player) {
        // The player's eye height above their feet position.
        return new Vec3(player.getX(), player.getEyeY(), player.getZ());
    }

    private static Vec3 yawVector(float yaw) {
        // Same yaw convention as the look vector: yaw 90 gives (-1, 0, 0).
        double radians = Math.toRadians(yaw);
        return new Vec3(-Math.sin(radians), 0.0D, Math.cos(radians));
    }

    private static void spawnBeam(
            ServerLevel level,
            Vec3 start,
            Vec3 end,
            DustParticleOptions particle,
            double density,
            double spread
    ) {
        Vec3 delta = end.subtract(start);
        // Density is particles per block, with at least 3 gaps; the loop includes both ends. A 10
        // block beam at 1.45 gives ceil(14.5) = 15 gaps and 16 particles.
        int points = Math.max(3, (int) Math.ceil(delta.length() * density));

        for (int i = 0; i <= points; i++) {
            Vec3 point = start.add(delta.scale((double) i / points));

            level.sendParticles(
                particle,
                true,
                true,
                point.x,
                point.y,
                point.z,
                1,
                spread,
                spread,
                spread,
                0.0D
            );
        }
    }

    private static int randomInt(int minInclusive, int maxExclusive) {
        // The upper bound is exclusive, so randomInt(90, 190) gives 90 to 189.
        return ThreadLocalRandom.current().nextInt(minInclusive, maxExclusive);
    }

    public boolean isScanning() {
        return this.entityData.get(SCAN_TICKS) > 0;
    }

    public int getScanTicks() {
        return this.entityData.get(SCAN_TICKS);
    }

    public int getScanMode() {
        return this.entityData.get(SCAN_MODE);
    }

    public float getScanLength() {
        // Converts the synced hundredths back to blocks, so 855 becomes 8.55.
        return this.entityData.get(SCAN_LENGTH_X100) / 100.0F;
    }

    private void spawnTargetScan(ServerLevel level, Player target) {
    }

    private void spawnIdleScan(ServerLevel level) {
        Vec3 eye = eyePosition();
        Vec3 yawDirection = yawVector(getYRot());
        Vec3 downDirection = new Vec3(0.0D, -1.0D, 0.0D);

        // Points forward and about 30 degrees down, since atan(0.52 / 0.9) is about 30 degrees.
        Vec3 scanDirection = yawDirection.scale(0.90D)
            .add(downDirection.scale(0.52D))
            .normalize();

        // The scan reaches at most 9 blocks and stops at the first solid block.
        Vec3 impact = clipToTerrain(level, eye, eye.add(scanDirection.scale(9.0D)));

        beginScanVisual(1, impact.subtract(eye).length());
    }

    private void beginScanVisual(int mode, double length) {
        // A new scan is ignored while one is still running, so the sound and duration are never
        // restarted.
        if (this.entityData.get(SCAN_TICKS) > 0) {
            return;
        }

        playSound(
            ModSounds.DRONE_SCAN,
            0.74F,
            (float) ThreadLocalRandom.current().nextDouble(0.99D, 1.02D)
        );

        // Idle scans last 34 to 55 ticks, other modes 25 to 39.
        int total = mode == 1 ? randomInt(34, 56) : randomInt(25, 40);
        // The length is clamped to 2 to 9.5 and scaled by 0.90 to 1.001. A length of 9 scaled by
        // 0.95 gives 855 hundredths, and the first synced length is 12 percent of that, 103.
        double targetLength = Math.max(2.0D, Math.min(length, 9.5D))
            * ThreadLocalRandom.current().nextDouble(0.90D, 1.001D);

        this.scanVisualTotalTicks = total;
        this.scanVisualTargetLengthX100 = (int) Math.round(targetLength * 100.0D);
        this.scanVisualPhaseOffset = ThreadLocalRandom.current().nextDouble(0.0D, Math.PI * 2.0D);

        this.entityData.set(SCAN_MODE, mode);
        this.entityData.set(SCAN_LENGTH_X100, Math.max(20, (int) Math.round(this.scanVisualTargetLengthX100 * 0.12D)));
        this.entityData.set(SCAN_TICKS, total);
    }

    private void tickScanVisualState() {
        int remainingTicks = this.entityData.get(SCAN_TICKS);

        if (remainingTicks <= 0) {
            return;
        }

        // If the server-side totals are zero while ticks remain, they are rebuilt from the synced
        // values.
        if (this.scanVisualTotalTicks <= 0) {
            this.scanVisualTotalTicks = remainingTicks;
        }

        if (this.scanVisualTargetLengthX100 <= 0) {
            this.scanVisualTargetLengthX100 = Math.max(200, this.entityData.get(SCAN_LENGTH_X100));
        }

        int totalTicks = Math.max(2, this.scanVisualTotalTicks);
        int elapsedTicks = Math.max(0, totalTicks - remainingTicks);
        // Progress runs from 0 on the first tick to 1 on the last. With a total of 40, 40
        // remaining gives 0 and 1 remaining gives 1.
        double progress = Math.min(1.0D, elapsedTicks / (double) (totalTicks - 1));

        double envelope;

        // The beam grows over the first 24 percent of the scan, holds at full length, and shrinks
        // over the last 22 percent.
        if (progress < 0.24D) {
            envelope = smoothStep01(progress / 0.24D);
        } else if (progress > 0.78D) {
            envelope = smoothStep01((1.0D - progress) / 0.22D);
        } else {
            envelope = 1.0D;
        }

        // The shimmer varies the length between 97 and 100 percent.
        double wave = 0.985D + 0.015D * Math.sin(tickCount * 0.20D + this.scanVisualPhaseOffset);

        // The length never drops below 12 percent of the target or below 0.20 blocks, so a running
        // beam never vanishes.
        int renderLengthX100 = Math.max(20,
            (int) Math.round(this.scanVisualTargetLengthX100 * ((0.12D + 0.88D * envelope) * wave)));
        this.entityData.set(SCAN_LENGTH_X100, renderLengthX100);

        remainingTicks--;

        this.entityData.set(SCAN_TICKS, remainingTicks);

        // On the last tick the mode, the length and the server totals are reset, so clients see no
        // scan.
        if (remainingTicks == 0) {
            this.entityData.set(SCAN_MODE, 0);
            this.entityData.set(SCAN_LENGTH_X100, 0);
            this.scanVisualTotalTicks = 0;
            this.scanVisualTargetLengthX100 = 0;
        }
    }

    private static double smoothStep01(double value) {
        // Gives 3t^2 - 2t^3 with t clamped to 0 to 1: 0.5 maps to 0.5 and 0.25 to about 0.156.
        double t = Math.max(0.0D, Math.min(1.0D, value));
        return t * t * (3.0D - 2.0D * t);
    }

    private void spawnSearchScan(ServerLevel level) {
        Vec3 eye = eyePosition();
        // The beam runs to the last known point or to the first solid block before it.
        Vec3 impact = clipToTerrain(level, eye, searchLastKnown);

        beginScanVisual(2, impact.subtract(eye).length());
    }

    private void rememberDestroyedMotorIfNeeded(int motorIndex) {
        if (getMotorState(motorIndex) != 2) {
            return;
        }

        // Bits 8-10 hold the index (plus one) of the most recently destroyed motor
        int mask = this.getMotorStateMask() & ~0x700 | (motorIndex + 1) << 8;
        this.entityData.set(MOTOR_STATE_MASK, mask);
    }

    private void stopScanVisual() {
        // Clears the synced scan state and the server totals at once, with no fade-out.
        this.entityData.set(SCAN_TICKS, 0);
        this.entityData.set(SCAN_MODE, 0);
        this.entityData.set(SCAN_LENGTH_X100, 0);
    
        this.scanVisualTotalTicks = 0;
        this.scanVisualTargetLengthX100 = 0;
        this.scanVisualPhaseOffset = 0.0D;
    }
}
