/*
 * Runs a hovering combat drone mob whose server-side tick picks one behaviour per tick: flee a
 * nearby lightning rod, attack a seen player, search around a player's last known spot after an
 * alert, or wander idly. Attacks charge for a random number of ticks, then launch one or two shots
 * through ProjectileFlightRuntime. Four motors take arrow hits on their own health, and fewer
 * working motors weaken steering, lengthen charges and add sinking. Charge progress, combat state,
 * motor states and a scan-beam animation live in synced entity data so clients can draw them.
 * Search alerts spread from a hit drone to nearby drones of three drone classes.
 */
package com.drabetia.skydrones.entity;

import com.drabetia.skydrones.sound.ModSounds;
import com.drabetia.skydrones.world.LightningRodAvoidance;

import java.util.List;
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

/**
 * Every behaviour below runs on the server; the public getters read synced data, so they return
 * the same values on the client.
 */
public final class SphericalDroneEntity extends PathfinderMob {

    /**
     * Used both as the follow-range attribute and as the attack range; the squared form below lets
     * distance checks skip a square root.
     */
    private static final double DETECTION_RANGE = 26.0;
    private static final double DETECTION_RANGE_SQR = DETECTION_RANGE * DETECTION_RANGE;
    /**
     * Crouching players are only spotted within 4 blocks, compared as 16 against squared
     * distances.
     */
    private static final double SNEAK_EMERGENCY_RANGE_SQR = 4.0 * 4.0;
    private static final double ORBIT_RADIUS = 6.9;
    /**
     * Dot-product threshold between the normalized look vector and the direction to the player;
     * 0.18 accepts anything within roughly 80 degrees either side of the look direction.
     */
    private static final double VISION_CONE_COS = 0.18;
    /**
     * Charge length is drawn from 34 to 50 ticks inclusive, before any motor penalty is added.
     */
    private static final int MIN_CHARGE_TICKS = 34;
    private static final int MAX_CHARGE_TICKS = 50;
    /**
     * During the final 7 charge ticks the lock beam is drawn and the lock sound plays.
     */
    private static final int LOCK_TICKS = 7;
    private static final int ABORT_COOLDOWN = 18;
    /**
     * An alert keeps a drone searching for 240 ticks; the radius is how far, per axis, an alert
     * spreads to other drones.
     */
    private static final int SEARCH_ALERT_TICKS = 240;
    private static final double SEARCH_ALERT_RADIUS = 36.0;
    /**
     * Each motor has 6 health; at 3 or below it counts as damaged and at 0 as destroyed.
     */
    private static final float MOTOR_MAX_HEALTH = 6.0F;
    private static final float BODY_ARROW_MULTIPLIER = 1.25F;
    private static final float MOTOR_ARROW_MULTIPLIER = 1.5F;
    /**
     * An arrow whose path passes within this distance of a motor centre hits that motor; the
     * offsets place the four motor centres relative to the entity position.
     */
    private static final double MOTOR_HIT_RADIUS = 0.96;
    private static final double MOTOR_SIDE_OFFSET = 1.16;
    private static final double MOTOR_FORWARD_OFFSET = 1.16;
    private static final double MOTOR_HEIGHT = 0.99;

    /**
     * Dust particle settings for the scan, charge, laser, hover jet and motor damage effects; each
     * pairs a packed RGB colour with a particle scale.
     */
    private static final DustParticleOptions SCAN_HALO_PARTICLE = new DustParticleOptions(0xE22A18, 0.66F);
    private static final DustParticleOptions SCAN_CORE_PARTICLE = new DustParticleOptions(0xFF5A2A, 0.36F);
    private static final DustParticleOptions SCAN_HOT_PARTICLE = new DustParticleOptions(0xFFE0B0, 0.16F);
    private static final DustParticleOptions CHARGE_PARTICLE = new DustParticleOptions(0xFF8A22, 0.46F);
    private static final DustParticleOptions LASER_HALO_PARTICLE = new DustParticleOptions(0x4FB6E8, 0.48F);
    private static final DustParticleOptions LASER_CORE_PARTICLE = new DustParticleOptions(0x78DCFF, 0.34F);
    private static final DustParticleOptions LASER_HOT_PARTICLE = new DustParticleOptions(0xEAFBFF, 0.16F);
    private static final DustParticleOptions HOVER_JET_HALO_PARTICLE = new DustParticleOptions(0xB95A10, 0.56F);
    private static final DustParticleOptions HOVER_JET_CORE_PARTICLE = new DustParticleOptions(0x78DCFF, 0.34F);
    private static final DustParticleOptions HOVER_JET_HOT_PARTICLE = new DustParticleOptions(0xD9F7FF, 0.17F);
    private static final DustParticleOptions MOTOR_DAMAGE_SPARK = new DustParticleOptions(0xFF9A26, 0.28F);
    private static final DustParticleOptions MOTOR_DAMAGE_SMOKE = new DustParticleOptions(0x55585E, 0.32F);

    /**
     * Synced values read by the client: charge percent 0 to 100, the combat flag, and a packed
     * motor mask holding two bits per motor in bits 0 to 7 plus a remembered destroyed motor in
     * bits 8 to 10.
     */
    private static final EntityDataAccessor<Integer> CHARGE_PROGRESS =
        SynchedEntityData.defineId(SphericalDroneEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> COMBAT_ACTIVE =
        SynchedEntityData.defineId(SphericalDroneEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> MOTOR_STATE_MASK =
        SynchedEntityData.defineId(SphericalDroneEntity.class, EntityDataSerializers.INT);

    /**
     * Ticks left before a charge may start; 42 gives a newly spawned drone a delay before its
     * first shot.
     */
    private int attackCooldown = 42;
    private int chargeTicks;
    /**
     * Total length of the charge in progress, kept so the percent can be computed as ticks count
     * down.
     */
    private int currentChargeTotal = MIN_CHARGE_TICKS;
    /**
     * Consecutive ticks without line of sight or outside the vision cone; above 5 a running charge
     * is cancelled.
     */
    private int lostSightTicks;
    private int wanderTicks;
    /**
     * Random start between 90 and 189 ticks so drones spawned together do not hum in step.
     */
    private int ambientSoundTicks = randomInt(90, 190);
    /**
     * Entity id of the player being engaged, or -1 when none; a change of id triggers the acquire
     * sound and a fresh cooldown.
     */
    private int lockedTargetId = -1;
    /**
     * The inline comment gives the encoding; fireLaser and spawnChargeParticles use it with <= 0
     * meaning the left gun is used and >= 0 meaning the right gun is used.
     */
    private int selectedGun = 1; // -1 left, 0 both, 1 right.
    private Vec3 wanderTarget = Vec3.ZERO;
    /**
     * Cached position of the nearest lightning rod found by the last scan, or null.
     */
    private BlockPos avoidanceRod;
    /**
     * Random start staggers the first rod scan across drones.
     */
    private int lightningRodScanTicks = randomInt(0, 25);
    /**
     * Search state set by alertToPlayer: ticks left, the alerting player's id (-1 for none), and
     * the eye position where that player was last seen.
     */
    private int searchTicks;
    private int searchTargetId = -1;
    private Vec3 searchLastKnown = Vec3.ZERO;
    /**
     * Per-motor health indexed 0 front-left, 1 front-right, 2 rear-left, 3 rear-right, matching
     * motorWorldPosition; the synced mask is derived from it.
     */
    private final float[] motorHealth = new float[] {
        MOTOR_MAX_HEALTH,
        MOTOR_MAX_HEALTH,
        MOTOR_MAX_HEALTH,
        MOTOR_MAX_HEALTH
    };

    public SphericalDroneEntity(EntityType<? extends SphericalDroneEntity> type, Level level) {
        super(type, level);
        // The drone hovers by default; tick switches gravity back on once every motor is
        // destroyed.
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(CHARGE_PROGRESS, 0);
        builder.define(COMBAT_ACTIVE, false);
        builder.define(MOTOR_STATE_MASK, 0);
        // The three scan accessors are declared further down the class; every synced value must be
        // defined here before any get or set call touches it.
        builder.define(SCAN_TICKS, 0);
        builder.define(SCAN_MODE, 0);
        builder.define(SCAN_LENGTH_X100, 0);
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

    /**
     * Each motor uses two bits: 0 intact, 1 damaged, 2 destroyed. Example: mask 0b10000100 gives
     * motor 1 state 1 and motor 3 state 2.
     */
    public int getMotorState(int motorIndex) {
        return (this.getMotorStateMask() >> (motorIndex * 2)) & 0b11;
    }

    /**
     * Counts motors whose state is not destroyed, so damaged motors still count as alive.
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

    private void setChargeProgress(int value) {
        // Clamps to 0..100 so the client always gets a valid percent.
        this.entityData.set(CHARGE_PROGRESS, Math.max(0, Math.min(100, value)));
    }

    private void setCombatActive(boolean value) {
        this.entityData.set(COMBAT_ACTIVE, value);
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource damageSource) {
        return ModSounds.DRONE_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return ModSounds.DRONE_DEATH;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource damageSource, float amount) {
        // Arrow-like hits on the body deal 25 percent extra, so a 4.0 hit becomes 5.0 before
        // normal damage handling.
        float adjusted = isArrowLikeDamage(damageSource) ? amount * BODY_ARROW_MULTIPLIER : amount;
        boolean damaged = super.hurtServer(level, damageSource, adjusted);
        // Only damage that actually landed and came from a player spreads the alert.
        if (damaged) {
            Entity attacker = damageSource.getEntity();
            if (attacker instanceof Player player) {
                broadcastSearchAlert(level, player);
            }
        }
        return damaged;
    }

    public void alertToPlayer(Player player) {
        // Players wearing an iron helmet, dead players and spectators cause no alert at all.
        if (player.getItemBySlot(EquipmentSlot.HEAD).getItem() == Items.IRON_HELMET) {
            return;
        }
        if (!player.isAlive() || player.isSpectator()) {
            return;
        }
        // Starts the search timer and remembers where the player's eyes were, which
        // tickSearchState circles around.
        this.searchTicks = SEARCH_ALERT_TICKS;
        this.searchTargetId = player.getId();
        this.searchLastKnown = targetEyePosition(player);
        this.setCombatActive(true);
        // An alert cancels a charge in progress and guarantees at least 18 ticks before the next
        // one.
        if (this.chargeTicks > 0) {
            this.abortAttack(false);
        }
        this.attackCooldown = Math.max(this.attackCooldown, ABORT_COOLDOWN);
    }

    private void broadcastSearchAlert(ServerLevel level, Player player) {
        // The box grows by 36 blocks on each axis, so it is a cube around this drone and includes
        // this drone itself.
        AABB searchBox = this.getBoundingBox().inflate(SEARCH_ALERT_RADIUS);
        for (SphericalDroneEntity drone : level.getEntitiesOfClass(SphericalDroneEntity.class, searchBox)) {
            drone.alertToPlayer(player);
        }
        for (Model2DroneEntity drone : level.getEntitiesOfClass(Model2DroneEntity.class, searchBox)) {
            drone.alertToPlayer(player);
        }
        for (ModelADroneEntity drone : level.getEntitiesOfClass(ModelADroneEntity.class, searchBox)) {
            drone.alertToPlayer(player);
        }
    }

    /**
     * Registered attribute set: 20 health, 0.27 movement speed and a follow range equal to the
     * detection range.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
            .add(Attributes.MAX_HEALTH, 20.0)
            .add(Attributes.MOVEMENT_SPEED, 0.27)
            .add(Attributes.FOLLOW_RANGE, DETECTION_RANGE);
    }

    @Override
    public void tick() {
        // Gravity must be set before super.tick so the physics step of this same tick already lets
        // a drone with no working motors fall.
        this.setNoGravity(this.getAliveMotorCount() > 0);
        super.tick();
        // Everything after this line is server-side AI and effects; clients only run the base
        // tick.
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }
        // Scan animation and arrow hits on motors run every server tick, before the motor count
        // check, so they also run while the drone is falling.
        this.tickScanVisualState();
        this.tickMotorProjectileHits(level);
        ProjectileFlightRuntime.tick(level, this);
        DamagedFlightRuntime.tick(level, this, this.getMotorStateMask(), this.tickCount, MOTOR_SIDE_OFFSET, MOTOR_FORWARD_OFFSET, MOTOR_HEIGHT, false);
        // With all motors destroyed the drone drops out of combat, loses horizontal speed by 1.5
        // percent per tick and keeps counting down any search, but does nothing else.
        if (this.getAliveMotorCount() <= 0) {
            this.setNoGravity(false);
            this.setCombatActive(false);
            if (this.chargeTicks > 0) {
                this.abortAttack(false);
            }
            this.setDeltaMovement(new Vec3(
                this.getDeltaMovement().x * 0.985D,
                this.getDeltaMovement().y,
                this.getDeltaMovement().z * 0.985D
            ));
            if (this.searchTicks > 0) {
                this.searchTicks--;
            }
            return;
        }
        this.setNoGravity(true);
        this.tickAmbientSound();
        this.spawnMotorThrusterParticles(level);
        if (this.searchTicks > 0) {
            this.searchTicks--;
        }
        // Rod avoidance takes over the whole tick when it steers away, so no targeting happens
        // near a rod.
        if (this.handleLightningRodAvoidance(level)) {
            return;
        }

        // An alerted player is preferred over a freshly spotted one; the alert path needs no
        // vision cone and reaches 36 blocks instead of 26.
        Player target = this.findAlertTarget(level);
        if (target == null) {
            target = this.findDetectablePlayer(level);
        }
        if (target == null) {
            // With nobody in view but the search timer running, the drone keeps circling the last
            // known position instead of going idle.
            if (this.searchTicks > 0) {
                this.tickSearchState(level);
                return;
            }
            // Losing the target entirely aborts with the disengage sound if a charge was running.
            if (this.lockedTargetId != -1) {
                this.abortAttack(true);
                this.lockedTargetId = -1;
            }
            this.setCombatActive(false);
            this.idleFlight(level);
            if (this.tickCount % 14 == 0) {
                this.spawnIdleScan(level);
            }
            return;
        }

        this.setCombatActive(true);
        // Switching to a new player guarantees at least 24 to 41 ticks before a charge can begin.
        if (this.lockedTargetId != target.getId()) {
            this.lockedTargetId = target.getId();
            this.attackCooldown = Math.max(this.attackCooldown, randomInt(24, 42));
            this.playSound(ModSounds.DRONE_ACQUIRE, 0.38F, 1.78F);
        }

        this.faceTarget(target);
        // Seeing needs both an unblocked line of sight and the target inside the vision cone.
        boolean canSee = this.hasLineOfSight(target) && this.isWithinVisionCone(target);
        if (!canSee) {
            this.lostSightTicks++;
            // A charge survives up to 5 ticks of lost sight; on the sixth it is cancelled.
            if (this.chargeTicks > 0 && this.lostSightTicks > 5) {
                this.abortAttack(false);
            }
        } else {
            this.lostSightTicks = 0;
        }

        // While charging the drone holds its position instead of orbiting, and tickCharge decides
        // whether it fires.
        if (this.chargeTicks > 0) {
            this.stabilizeForCharge(target);
            this.tickCharge(level, target, canSee);
            return;
        }

        this.orbitTarget(target);
        if (!canSee) {
            // Out of sight the cooldown grows by one per tick, capped at 52, so the drone waits
            // longer after reacquiring a hidden player.
            this.attackCooldown = Math.min(52, this.attackCooldown + 1);
            if (this.tickCount % 16 == 0) {
                this.spawnTargetScan(level, target);
            }
            return;
        }

        if (this.attackCooldown > 0) {
            this.attackCooldown--;
            if (this.tickCount % 18 == 0) {
                this.spawnTargetScan(level, target);
            }
            return;
        }

        // When the cooldown is over there is a 40 percent chance per tick of rolling a new 22 to
        // 45 tick wait instead of charging, which spreads shots out unevenly.
        if (ThreadLocalRandom.current().nextDouble() < 0.40D) {
            this.attackCooldown = randomInt(22, 46);
            return;
        }

        this.beginCharge();
    }

    private Player findAlertTarget(ServerLevel level) {
        // Returns null when no search is running or its target id was cleared.
        if (this.searchTicks <= 0 || this.searchTargetId < 0) {
            return null;
        }
        for (Player player : level.players()) {
            if (player.getId() != this.searchTargetId) {
                continue;
            }
            // A dead or spectating alert target ends the search at once.
            if (!player.isAlive() || player.isSpectator()) {
                this.searchTicks = 0;
                this.searchTargetId = -1;
                return null;
            }
            double dx = player.getX() - this.getX();
            double dy = player.getY() - this.getY();
            double dz = player.getZ() - this.getZ();
            // Beyond 36 blocks, undetectable or blocked from view, the player is not returned but
            // the search keeps running.
            if (dx * dx + dy * dy + dz * dz > 36.0 * 36.0
                || !this.isDetectable(player)
                || !this.hasLineOfSight(player)) {
                return null;
            }
            // Each successful sighting refreshes the last known position the search circles
            // around.
            this.searchLastKnown = targetEyePosition(player);
            return player;
        }
        return null;
    }

    private void tickSearchState(ServerLevel level) {
        // Searching counts as combat for the client, but any locked target is dropped and its
        // charge cancelled.
        this.setCombatActive(true);
        if (this.lockedTargetId != -1) {
            this.lockedTargetId = -1;
            if (this.chargeTicks > 0) {
                this.abortAttack(false);
            }
        }
        // The angle advances 0.105 radians per tick, and the entity id offsets the phase so
        // several searching drones spread around the same point.
        double angle = this.tickCount * 0.105D + this.getId() * 0.47D;
        double radius = 3.0D;
        // Orbit point on a 3-block circle around the last known eyes, 1.45 blocks higher and
        // bobbing by up to 0.35.
        Vec3 point = new Vec3(
            this.searchLastKnown.x + Math.cos(angle) * radius,
            this.searchLastKnown.y + 1.45D + Math.sin(angle * 0.55D) * 0.35D,
            this.searchLastKnown.z + Math.sin(angle) * radius
        );
        this.steerToward(point, 0.026D, 0.22D);
        this.faceSearchPoint(this.searchLastKnown);
        // Tries to start a search scan every fourth tick; beginScanVisual ignores the call while a
        // scan is still playing.
        if ((this.tickCount & 3) == 0) {
            this.spawnSearchScan(level);
        }
        // searchTicks is decremented in tick before this runs, so the final search tick clears the
        // target and combat flag here.
        if (this.searchTicks <= 0) {
            this.searchTargetId = -1;
            this.setCombatActive(false);
        }
    }

    /**
     * Same yaw and pitch maths as faceTarget, aimed at a point instead of a player and measured
     * from 0.18 above the feet.
     */
    private void faceSearchPoint(Vec3 target) {
        double dx = target.x - this.getX();
        double dy = target.y - (this.getY() + 0.18D);
        double dz = target.z - this.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        this.setYRot((float) (Math.atan2(dz, dx) * 180.0D / Math.PI) - 90.0F);
        this.setXRot((float) -(Math.atan2(dy, horizontal) * 180.0D / Math.PI));
    }

    private Player findDetectablePlayer(ServerLevel level) {
        Player closest = null;
        // Starts just above 26 squared, 676, so any player that passes the range check also beats
        // the initial best distance.
        double closestDist = 676.001D;
        for (Player player : level.players()) {
            if (!this.isDetectable(player)) {
                continue;
            }
            double dx = player.getX() - this.getX();
            double dy = player.getY() - this.getY();
            double dz = player.getZ() - this.getZ();
            double dist = dx * dx + dy * dy + dz * dz;
            // A player counts when within 26 blocks, visible, inside the vision cone, and either
            // standing or within 4 blocks if crouching; the closest such player wins.
            if (dist <= DETECTION_RANGE_SQR
                && this.hasLineOfSight(player)
                && this.isWithinVisionCone(player)
                && !(player.isCrouching() && dist > SNEAK_EMERGENCY_RANGE_SQR)
                && dist < closestDist) {
                closestDist = dist;
                closest = player;
            }
        }
        return closest;
    }

    private boolean isWithinVisionCone(Player player) {
        Vec3 toPlayer = targetEyePosition(player).subtract(this.eyePosition());
        // A player almost at the eye point cannot give a direction, so it is treated as inside the
        // cone.
        if (toPlayer.lengthSqr() < 1.0E-4D) {
            return true;
        }
        return this.getLookAngle().normalize().dot(toPlayer.normalize()) >= VISION_CONE_COS;
    }

    /**
     * Undetectable when wearing an iron helmet, dead or spectating, holding an iron block in
     * either hand, or standing in or next to tall vegetation.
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
        return !this.isHiddenByTallVegetation(player);
    }

    private boolean isHiddenByTallVegetation(Player player) {
        // Checks the block at the feet and the blocks directly above and below, so tall plants of
        // either height cover the player.
        BlockPos feet = player.blockPosition();
        return isTallCover(this.level().getBlockState(feet).getBlock())
            || isTallCover(this.level().getBlockState(feet.above()).getBlock())
            || isTallCover(this.level().getBlockState(feet.below()).getBlock());
    }

    private static boolean isTallCover(Block block) {
        return block == Blocks.TALL_GRASS
            || block == Blocks.LARGE_FERN
            || block == Blocks.TALL_DRY_GRASS;
    }

    private void beginCharge() {
        // A drone with one or no working motor cannot charge; it just pushes its cooldown to at
        // least 34 ticks.
        int aliveMotors = this.getAliveMotorCount();
        if (aliveMotors <= 1) {
            this.attackCooldown = Math.max(this.attackCooldown, MIN_CHARGE_TICKS);
            return;
        }
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // Fewer motors mean a longer charge: with 2 motors a 34 to 50 roll becomes 44 to 60 ticks.
        int motorPenalty = aliveMotors == 2 ? 10 : aliveMotors == 3 ? 4 : 0;
        this.currentChargeTotal = random.nextInt(MIN_CHARGE_TICKS, MAX_CHARGE_TICKS + 1) + motorPenalty;
        this.chargeTicks = this.currentChargeTotal;
        double fireRoll = random.nextDouble();
        // The roll picks both guns with 12 percent chance, left with 44 percent and right with 44
        // percent.
        this.selectedGun = fireRoll < 0.12D ? 0 : fireRoll < 0.56D ? -1 : 1;
        // Progress starts at 1 rather than 0 so the client sees a charge from the very first tick.
        this.setChargeProgress(1);
        this.playSound(ModSounds.DRONE_CHARGE, 0.56F, (float) random.nextDouble(0.88D, 1.00D));
    }

    private void tickCharge(ServerLevel level, Player target, boolean canSee) {
        // A target that turns undetectable mid-charge aborts with the disengage sound, as does one
        // that leaves the 26-block range.
        if (!this.isDetectable(target)) {
            this.abortAttack(true);
            return;
        }

        double dx = target.getX() - this.getX();
        double dy = target.getY() - this.getY();
        double dz = target.getZ() - this.getZ();
        if (dx * dx + dy * dy + dz * dz > DETECTION_RANGE_SQR) {
            this.abortAttack(true);
            return;
        }
        if (!canSee && this.lostSightTicks > 5) {
            this.abortAttack(false);
            return;
        }

        // Percent of the charge elapsed, measured before this tick's decrement. Example: total 40
        // with 20 ticks left gives 50; the first tick gives 0, raised to 1.
        int progress = Math.max(1, Math.min(100, (int) Math.round(((double) (this.currentChargeTotal - this.chargeTicks) / this.currentChargeTotal) * 100.0D)));
        this.setChargeProgress(progress);

        this.spawnChargeParticles(level, progress / 100.0D);
        // Lock beam drawn on even ticks during the last 7 ticks while the target is visible; the
        // lock sound plays once, when exactly 7 ticks remain.
        if (this.chargeTicks <= LOCK_TICKS && canSee) {
            if ((this.chargeTicks & 1) == 0) {
                this.spawnGlowBeam(level, this.eyePosition(), targetEyePosition(target), true);
            }
            if (this.chargeTicks == LOCK_TICKS) {
                this.playSound(ModSounds.DRONE_LOCK, 0.38F, 1.08F);
            }
        }

        this.chargeTicks--;
        // At the end of the charge the drone fires only if it still sees and can detect the
        // target; otherwise it waits the short abort cooldown.
        if (this.chargeTicks <= 0) {
            if (canSee && this.isDetectable(target)) {
                this.fireLaser(level, target);
                this.attackCooldown = this.choosePostFireCooldown();
            } else {
                this.attackCooldown = ABORT_COOLDOWN;
            }
            this.setChargeProgress(0);
        }
    }

    private int choosePostFireCooldown() {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // Base wait of 58 to 104 ticks, with a 27 percent chance of another 28 to 55; lost motors
        // add 10, 26 or 60 ticks.
        int cooldown = random.nextInt(58, 105);
        if (random.nextDouble() < 0.27D) {
            cooldown += random.nextInt(28, 56);
        }
        int alive = this.getAliveMotorCount();
        if (alive == 3) {
            cooldown += 10;
        } else if (alive == 2) {
            cooldown += 26;
        } else if (alive <= 1) {
            cooldown += 60;
        }
        return cooldown;
    }

    private void abortAttack(boolean resetCooldown) {
        // Records whether a charge was actually running, since the disengage sound should only
        // follow a real charge.
        boolean wasCharging = this.chargeTicks > 0 || this.getChargeProgress() > 0;
        this.chargeTicks = 0;
        this.setChargeProgress(0);
        // The cooldown is always set to 21 to 33 ticks; the flag only decides whether the
        // disengage sound plays.
        this.attackCooldown = ABORT_COOLDOWN + randomInt(3, 16);
        this.lostSightTicks = 0;
        if (resetCooldown && wasCharging) {
            this.playSound(ModSounds.DRONE_DISENGAGE, 0.30F, 1.65F);
        }
    }

    private boolean handleLightningRodAvoidance(ServerLevel level) {
        // Rescans for rods only when the counter runs out, then waits the rescan interval, so the
        // search cost is not paid every tick.
        if (--this.lightningRodScanTicks <= 0) {
            this.avoidanceRod = LightningRodAvoidance.findNearbyRod(level, this.blockPosition(), LightningRodAvoidance.SEARCH_RADIUS);
            this.lightningRodScanTicks = LightningRodAvoidance.RESCAN_TICKS;
        }
        if (this.avoidanceRod == null) {
            return false;
        }
        // If the cached rod is gone, the cache is dropped and the counter is zeroed so the next
        // tick rescans.
        if (!LightningRodAvoidance.isLightningRod(level, this.avoidanceRod)) {
            this.avoidanceRod = null;
            this.lightningRodScanTicks = 0;
            return false;
        }

        double rodX = this.avoidanceRod.getX() + 0.5D;
        double rodZ = this.avoidanceRod.getZ() + 0.5D;
        double dx = this.getX() - rodX;
        double dz = this.getZ() - rodZ;
        // Only horizontal distance to the rod's block centre matters; height is ignored.
        double distSq = dx * dx + dz * dz;
        if (distSq > LightningRodAvoidance.AVOIDANCE_START_RADIUS * LightningRodAvoidance.AVOIDANCE_START_RADIUS) {
            return false;
        }

        // Close to a rod the drone drops its target and any charge, then leaves combat.
        if (this.chargeTicks > 0 || this.lockedTargetId != -1) {
            this.abortAttack(false);
            this.lockedTargetId = -1;
        }
        this.setCombatActive(false);

        Vec3 away = new Vec3(dx, 0.0D, dz);
        // Standing directly over the rod gives no away direction, so one is made from the entity
        // id and tick count instead.
        if (away.lengthSqr() < 1.0E-4D) {
            double angle = this.getId() * 0.73D + this.tickCount * 0.07D;
            away = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
        } else {
            away = away.normalize();
        }
        // Inside the protection radius the drone accelerates harder, 0.082 instead of 0.060,
        // toward a point 10 blocks straight away from the rod.
        double scatter = distSq <= LightningRodAvoidance.PROTECTION_RADIUS * LightningRodAvoidance.PROTECTION_RADIUS ? 0.082D : 0.060D;
        double moveX = this.getX() + away.x * 10.0D;
        double moveZ = this.getZ() + away.z * 10.0D;
        this.steerToward(new Vec3(moveX, this.getY(), moveZ), scatter, 0.34D);
        this.facePatrolDirection(this.getDeltaMovement());
        return true;
    }

    private void faceTarget(Player target) {
        // Facing a target cuts off any scan beam animation that is playing.
        this.stopScanVisual();
        double dx = target.getX() - this.getX();
        double dy = target.getEyeY() - (this.getY() + 0.12D);
        double dz = target.getZ() - this.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // atan2 gives the angle from the +X axis; subtracting 90 turns it into the entity yaw
        // convention. Example: a target straight along +Z gives atan2 of 90 degrees, so yaw 0, and
        // yawVector(0) points to +Z.
        this.setYRot((float) (Math.atan2(dz, dx) * 180.0D / Math.PI) - 90.0F);
        // Pitch is negated because this yaw and pitch convention treats looking up as a negative
        // angle.
        this.setXRot((float) -(Math.atan2(dy, horizontal) * 180.0D / Math.PI));
    }

    private void facePatrolDirection(Vec3 velocity) {
        // Yaw follows the flight direction only above a small horizontal speed, and turns 20
        // percent of the remaining angle per tick for a smooth swing.
        if (velocity.horizontalDistanceSqr() > 8.0E-4D) {
            float targetYaw = (float) (Math.atan2(velocity.z, velocity.x) * 180.0D / Math.PI) - 90.0F;
            float diff = com.drabetia.skydrones.Math.wrapDegrees(targetYaw - this.getYRot());
            this.setYRot(this.getYRot() + diff * 0.20F);
        }
        // A fixed slight nose-down pitch while patrolling or fleeing.
        this.setXRot(3.0F);
    }

    private void orbitTarget(Player target) {
        // The angle moves 0.04 radians per tick, about 157 ticks per lap, with the entity id
        // offsetting each drone's position on the circle.
        double angle = this.tickCount * 0.040D + this.getId() * 0.73D;
        // Radius breathes between 5.55 and 8.25 blocks; height stays 2.9 blocks above the target's
        // feet, plus or minus 0.85.
        double radius = ORBIT_RADIUS + Math.sin(this.tickCount * 0.021D + this.getId()) * 1.35D;
        Vec3 destination = new Vec3(
            target.getX() + Math.cos(angle) * radius,
            target.getY() + 2.9D + Math.sin(angle * 0.63D) * 0.85D,
            target.getZ() + Math.sin(angle) * radius
        );
        this.steerToward(destination, 0.033D, 0.29D);
    }

    private void stabilizeForCharge(Player target) {
        // Vector from the drone to its own X and Z at 2.5 blocks above the target's feet, so only
        // height is corrected.
        Vec3 hover = new Vec3(this.getX(), target.getY() + 2.5D, this.getZ()).subtract(this.position());
        // Strong damping to 72 percent per tick, plus a 0.01 nudge when more than 0.2 blocks off
        // height, with speed capped at 0.075 keeps the drone nearly still while charging.
        Vec3 motion = this.getDeltaMovement().scale(0.72D);
        if (hover.lengthSqr() > 0.04D) {
            motion = motion.add(hover.normalize().scale(0.010D));
        }
        if (motion.lengthSqr() > 0.075D * 0.075D) {
            motion = motion.normalize().scale(0.075D);
        }
        this.setDeltaMovement(motion);
    }

    private void idleFlight(ServerLevel level) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // A new wander point is picked when the timer runs out or the drone is within about 1.4
        // blocks of the old one.
        if (--this.wanderTicks <= 0 || this.position().distanceToSqr(this.wanderTarget) < 2.0D) {
            // Offsets reach 9 blocks sideways and between 3.5 down and 2 up, so wandering tends to
            // drift lower.
            this.wanderTarget = this.position().add(
                random.nextDouble(-9.0D, 9.0D),
                random.nextDouble(-3.5D, 2.0D),
                random.nextDouble(-9.0D, 9.0D)
            );
            this.wanderTicks = random.nextInt(72, 151);
        }
        this.steerToward(this.wanderTarget, 0.019D, 0.19D);
        this.facePatrolDirection(this.getDeltaMovement());
    }

    private void steerToward(Vec3 destination, double acceleration, double maxSpeed) {
        // The destination first goes through FlightPathingRuntime, and steering heads for the
        // point it returns.
        Vec3 steerTarget = FlightPathingRuntime.adjustTarget((ServerLevel) this.level(), this, destination, 0.88D, 0.68D);
        int aliveMotors = this.getAliveMotorCount();
        double controlScale = this.motorControlFactor();
        Vec3 toTarget = steerTarget.subtract(this.position());
        // Existing motion is damped each tick, less strongly with two or fewer working motors, so
        // a crippled drone carries more momentum.
        Vec3 motion = this.getDeltaMovement().scale(aliveMotors <= 2 ? 0.930D : 0.900D);
        if (toTarget.lengthSqr() > 0.01D) {
            motion = motion.add(toTarget.normalize().scale(acceleration * controlScale));
        }
        // Adds the drift from DamagedFlightRuntime for the current motor mask, then a sinking term
        // that grows as motors are lost; two diagonal motors sink less than two on one side.
        motion = motion.add(this.motorFailureDrift());
        if (aliveMotors == 3) {
            motion = motion.add(0.0D, -0.0025D, 0.0D);
        } else if (aliveMotors == 2) {
            motion = motion.add(0.0D, this.remainingMotorsOpposite() ? -0.006D : -0.010D, 0.0D);
        } else if (aliveMotors == 1) {
            motion = motion.add(0.0D, -0.021D, 0.0D);
        }

        // Top speed shrinks with the control factor. Example: orbit speed 0.29 with two adjacent
        // motors gives 0.29 times 0.43, about 0.125.
        double effectiveMaxSpeed = maxSpeed * controlScale;
        // No cap is applied when the effective speed is tiny, which covers the case with no
        // working motor.
        if (effectiveMaxSpeed > 0.001D && motion.lengthSqr() > effectiveMaxSpeed * effectiveMaxSpeed) {
            motion = motion.normalize().scale(effectiveMaxSpeed);
        }
        this.setDeltaMovement(motion);
    }

    private void fireLaser(ServerLevel level, Player target) {
        Vec3 targetEye = targetEyePosition(target);
        // Gun 0 passes both checks, so a double shot launches one projectile from each muzzle.
        if (this.selectedGun <= 0) {
            Vec3 leftStart = this.gunMuzzlePosition(-1);
            // Each shot ends where the line from its muzzle to the target's eyes first hits a
            // solid block, or at the eyes if nothing blocks it.
            Vec3 leftEnd = this.clipToTerrain(level, leftStart, targetEye);
            ProjectileFlightRuntime.launch(level, this, target, leftStart, leftEnd, SkyParticles.PROJECTILE_HALO, SkyParticles.PROJECTILE_CORE, SkyParticles.PROJECTILE_HOT, 4.0F, 1.20D);
        }
        if (this.selectedGun >= 0) {
            Vec3 rightStart = this.gunMuzzlePosition(1);
            Vec3 rightEnd = this.clipToTerrain(level, rightStart, targetEye);
            ProjectileFlightRuntime.launch(level, this, target, rightStart, rightEnd, SkyParticles.PROJECTILE_HALO, SkyParticles.PROJECTILE_CORE, SkyParticles.PROJECTILE_HOT, 4.0F, 1.20D);
        }
        this.playSound(ModSounds.DRONE_FIRE, 0.78F, (float) ThreadLocalRandom.current().nextDouble(0.84D, 0.96D));
    }

    private void spawnChargeParticles(ServerLevel level, double progress) {
        // The two gun rings are half a turn apart, using a phase offset of pi.
        if (this.selectedGun <= 0) {
            this.spawnGunChargeParticles(level, this.gunMuzzlePosition(-1), progress, 0.0D);
        }
        if (this.selectedGun >= 0) {
            this.spawnGunChargeParticles(level, this.gunMuzzlePosition(1), progress, Math.PI);
        }
        // Above 68 percent charge the eye also glows on every other tick.
        if (progress > 0.68D && (this.tickCount & 1) == 0) {
            Vec3 eye = this.eyePosition();
            level.sendParticles(LASER_CORE_PARTICLE, true, true, eye.x, eye.y, eye.z, 1, 0.020D, 0.020D, 0.020D, 0.0D);
        }
    }

    private void spawnGunChargeParticles(ServerLevel level, Vec3 gunPos, double progress, double phaseOffset) {
        // The ring shrinks from 0.68 blocks at 0 progress to 0.06 at full charge, so the particles
        // close in on the muzzle.
        double ringRadius = 0.620D * (1.0D - progress) + 0.060D;
        double angle = this.tickCount * 0.78D + phaseOffset;
        // Two points per tick, three above 72 percent progress, spread evenly around the ring and
        // turning 0.78 radians per tick.
        int count = progress > 0.72D ? 3 : 2;
        for (int i = 0; i < count; i++) {
            double offsetAngle = angle + (Math.PI * 2.0D * i / count);
            Vec3 point = gunPos.add(
                Math.cos(offsetAngle) * ringRadius,
                Math.sin(offsetAngle * 1.6D) * ringRadius * 0.42D,
                Math.sin(offsetAngle) * ringRadius
            );
            level.sendParticles(CHARGE_PARTICLE, true, true, point.x, point.y, point.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    private void spawnImpactBurst(ServerLevel level, Vec3 impact) {
        level.sendParticles(LASER_HALO_PARTICLE, true, true, impact.x, impact.y, impact.z, 3, 0.080D, 0.080D, 0.080D, 0.004D);
        level.sendParticles(LASER_CORE_PARTICLE, true, true, impact.x, impact.y, impact.z, 2, 0.035D, 0.035D, 0.035D, 0.002D);
        level.sendParticles(LASER_HOT_PARTICLE, true, true, impact.x, impact.y, impact.z, 1, 0.015D, 0.015D, 0.015D, 0.0D);
    }

    private Vec3 clipToTerrain(ServerLevel level, Vec3 start, Vec3 desired) {
        // Solid collision shapes stop the ray while fluids are ignored; a miss returns the
        // requested end point.
        BlockHitResult hit = level.clip(new ClipContext(start, desired, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        return hit.getLocation();
    }

    /**
     * The bright form fills the line with particles; the other emits one moving particle per layer
     * from the start, because a zero count makes the offsets act as its velocity.
     */
    private void spawnGlowBeam(ServerLevel level, Vec3 start, Vec3 end, boolean bright) {
        if (bright) {
            spawnBeam(level, start, end, LASER_HALO_PARTICLE, 1.45D, 0.006D);
            spawnBeam(level, start, end, LASER_CORE_PARTICLE, 2.30D, 0.0D);
        } else {
            Vec3 along = end.subtract(start).normalize();
            level.sendParticles(LASER_HALO_PARTICLE, true, true, start.x, start.y, start.z, 0, along.x * 1.55D, along.y * 1.55D, along.z * 1.55D, 1.0D);
            level.sendParticles(LASER_CORE_PARTICLE, true, true, start.x, start.y, start.z, 0, along.x * 1.78D, along.y * 1.78D, along.z * 1.78D, 1.0D);
            level.sendParticles(LASER_HOT_PARTICLE, true, true, start.x, start.y, start.z, 0, along.x * 2.02D, along.y * 2.02D, along.z * 2.02D, 1.0D);
        }
    }


    private void spawnMotorThrusterParticles(ServerLevel level) {
        // Jet particles are sent every other tick, with a third layer every fourth tick.
        if ((this.tickCount & 1) != 0) {
            return;
        }
        Vec3 velocity = this.getDeltaMovement();
        double trail = 0.18D;
        // Particles move opposite to the drone's horizontal motion and downward at 0.11 plus up to
        // 0.08 more when moving vertically, leaving a trail below the body.
        double px = -(velocity.x * trail);
        double pz = -(velocity.z * trail);
        double py = -0.11D - Math.min(Math.abs(velocity.y) * 0.22D, 0.08D);
        double cx = this.getX();
        double cy = this.getBoundingBox().minY + 0.10D;
        double cz = this.getZ();
        level.sendParticles(SkyParticles.THRUSTER_CORE, true, true, cx, cy, cz, 0, px, py, pz, 0.0D);
        level.sendParticles(SkyParticles.THRUSTER_HOT, true, true, cx, cy + 0.030D, cz, 0, px * 0.55D, py * 0.82D, pz * 0.55D, 0.0D);
        if ((this.tickCount & 3) == 0) {
            level.sendParticles(SkyParticles.THRUSTER_HOT, true, true, cx, cy + 0.015D, cz, 0, px * 0.24D, py * 0.65D, pz * 0.24D, 0.0D);
        }
    }

    private void tickMotorProjectileHits(ServerLevel level) {
        // Looks 2.35 blocks around the body for entities whose class name contains "arrow",
        // matched without regard to case.
        AABB area = this.getBoundingBox().inflate(2.35D);
        for (Entity entity : level.getEntitiesOfClass(Entity.class, area)) {
            if (entity == this || !entity.getClass().getSimpleName().toLowerCase().contains("arrow")) {
                continue;
            }
            Vec3 end = entity.position();
            Vec3 velocity = entity.getDeltaMovement();
            // Position minus velocity approximates where the arrow was one tick ago, giving the
            // path segment tested against the motors.
            Vec3 previous = new Vec3(end.x - velocity.x, end.y - velocity.y, end.z - velocity.z);
            int motor = this.findMotorAlongSegment(previous, end);
            if (motor < 0) {
                continue;
            }
            // Speed is clamped to 2 through 4, so one motor hit deals 3 to 6 damage: a fast arrow
            // destroys a fresh motor outright, and a slow one leaves it damaged.
            float impactSpeed = (float) Math.max(2.0D, Math.min(4.0D, Math.sqrt(velocity.x * velocity.x + velocity.y * velocity.y + velocity.z * velocity.z)));
            Player owner = this.projectileOwner(entity);
            if (owner == null) {
                // If the arrow reports no player owner, the alert goes to the nearest living
                // player within 48 blocks of the arrow.
                owner = this.nearestPlayerTo(level, end, 48.0D);
            }
            this.damageMotor(level, motor, impactSpeed * MOTOR_ARROW_MULTIPLIER, owner);
            try {
                // The arrow is removed after hitting a motor, so the same arrow cannot hit again
                // on the next tick; a failed reflective call is ignored.
                entity.getClass().getMethod("discard").invoke(entity);
            } catch (ReflectiveOperationException ignored) {
            }
        }
    }

    /**
     * Destroyed motors are skipped; among motors within the hit radius the closest wins, with
     * later indices winning ties. Returns -1 for no hit.
     */
    private int findMotorAlongSegment(Vec3 start, Vec3 end) {
        double bestDistance = MOTOR_HIT_RADIUS * MOTOR_HIT_RADIUS;
        int bestMotor = -1;
        for (int i = 0; i < 4; i++) {
            if (this.getMotorState(i) == 2) {
                continue;
            }
            Vec3 motorPos = this.motorWorldPosition(i);
            double distance = pointSegmentDistanceSqr(motorPos, start, end);
            if (distance <= bestDistance) {
                bestDistance = distance;
                bestMotor = i;
            }
        }
        return bestMotor;
    }

    private static double pointSegmentDistanceSqr(Vec3 point, Vec3 segmentStart, Vec3 segmentEnd) {
        double dx = segmentEnd.x - segmentStart.x;
        double dy = segmentEnd.y - segmentStart.y;
        double dz = segmentEnd.z - segmentStart.z;
        double px = point.x - segmentStart.x;
        double py = point.y - segmentStart.y;
        double pz = point.z - segmentStart.z;
        double lenSq = dx * dx + dy * dy + dz * dz;
        // Projects the point onto the segment and clamps the parameter to the segment ends; a
        // near-zero-length segment uses its start. Example: point (0,1,0), segment (-1,0,0) to
        // (1,0,0): t is 0.5, closest point (0,0,0), result 1.
        double t = lenSq < 1.0E-8D ? 0.0D : Math.max(0.0D, Math.min(1.0D, (px * dx + py * dy + pz * dz) / lenSq));
        double cx = segmentStart.x + dx * t - point.x;
        double cy = segmentStart.y + dy * t - point.y;
        double cz = segmentStart.z + dz * t - point.z;
        return cx * cx + cy * cy + cz * cz;
    }

    private Player projectileOwner(Entity entity) {
        try {
            // Reads the owner through reflection; any failure, or a non-player owner, yields null.
            Object owner = entity.getClass().getMethod("getOwner").invoke(entity);
            return owner instanceof Player p ? p : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private Player nearestPlayerTo(ServerLevel level, Vec3 pos, double range) {
        Player best = null;
        // Distances are compared squared and measured to each player's eye height; null when
        // nobody is strictly inside the range.
        double bestDistance = range * range;
        for (Player player : level.players()) {
            if (!player.isAlive() || player.isSpectator()) {
                continue;
            }
            double dx = player.getX() - pos.x;
            double dy = player.getEyeY() - pos.y;
            double dz = player.getZ() - pos.z;
            double dist = dx * dx + dy * dy + dz * dz;
            if (dist < bestDistance) {
                bestDistance = dist;
                best = player;
            }
        }
        return best;
    }

    private static boolean isArrowLikeDamage(DamageSource source) {
        try {
            // Checks the direct damage entity by class name via reflection, so any projectile type
            // whose name contains "arrow" counts.
            Object direct = source.getClass().getMethod("getDirectEntity").invoke(source);
            return direct != null && direct.getClass().getSimpleName().toLowerCase().contains("arrow");
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    private void damageMotor(ServerLevel level, int motor, float amount, Player sourcePlayer) {
        // Out-of-range indices and already destroyed motors take no damage.
        if (motor < 0 || motor >= 4 || this.getMotorState(motor) == 2) {
            return;
        }
        // Health never goes below 0; the mask is rebuilt right away so getMotorState below sees
        // the new state.
        this.motorHealth[motor] = Math.max(0.0F, this.motorHealth[motor] - amount);
        this.updateMotorStateMask();
        this.rememberDestroyedMotorIfNeeded(motor);
        Vec3 motorPos = this.motorWorldPosition(motor);
        int state = this.getMotorState(motor);
        // More sparks for a destroyed motor, plus smoke whenever it is damaged or destroyed.
        level.sendParticles(MOTOR_DAMAGE_SPARK, true, true, motorPos.x, motorPos.y, motorPos.z, state == 2 ? 8 : 4, 0.10D, 0.09D, 0.10D, 0.0D);
        if (state >= 1) {
            level.sendParticles(MOTOR_DAMAGE_SMOKE, true, true, motorPos.x, motorPos.y, motorPos.z, state == 2 ? 5 : 2, 0.10D, 0.08D, 0.10D, 0.0D);
        }
        this.playSound(ModSounds.DRONE_HURT, state == 2 ? 0.64F : 0.42F, state == 2 ? 0.72F : 0.90F);
        if (sourcePlayer != null) {
            this.broadcastSearchAlert(level, sourcePlayer);
        }
        // Losing a motor that leaves one or none working cancels a running charge, since
        // beginCharge would not allow one either.
        if (state == 2 && this.getAliveMotorCount() <= 1 && this.chargeTicks > 0) {
            this.abortAttack(false);
        }
    }

    private void updateMotorStateMask() {
        // Keeps bits 8 and up, where the remembered destroyed motor lives, and rewrites only the
        // low 8 bits.
        int mask = this.entityData.get(MOTOR_STATE_MASK) & 0xFFFFFF00;
        for (int i = 0; i < 4; i++) {
            // Example: motor 1 at 2.5 health is at or below 3, so state 1, stored as 0b01 shifted
            // left by 2.
            int state = this.motorHealth[i] <= 0.0F ? 2 : this.motorHealth[i] <= (MOTOR_MAX_HEALTH - 3.0F) ? 1 : 0;
            mask |= (state & 0b11) << (i * 2);
        }
        this.entityData.set(MOTOR_STATE_MASK, mask);
    }

    private Vec3 motorWorldPosition(int motor) {
        // Forward and right are the yaw's horizontal unit vectors; motors 0 and 2 use negative
        // side offsets and motors 0 and 1 positive forward offsets.
        double yaw = Math.toRadians(this.getYRot());
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
        Vec3 right = new Vec3(Math.cos(yaw), 0.0D, Math.sin(yaw));
        double side = (motor == 0 || motor == 2) ? -MOTOR_SIDE_OFFSET : MOTOR_SIDE_OFFSET;
        double front = (motor == 0 || motor == 1) ? MOTOR_FORWARD_OFFSET : -MOTOR_FORWARD_OFFSET;
        return this.position().add(0.0D, MOTOR_HEIGHT, 0.0D).add(right.scale(side)).add(forward.scale(front));
    }

    private boolean remainingMotorsOpposite() {
        if (this.getAliveMotorCount() != 2) {
            return false;
        }
        // True only for diagonal pairs: front-left with rear-right, or front-right with rear-left.
        boolean frontLeft = this.getMotorState(0) != 2;
        boolean frontRight = this.getMotorState(1) != 2;
        boolean rearLeft = this.getMotorState(2) != 2;
        boolean rearRight = this.getMotorState(3) != 2;
        return (frontLeft && rearRight) || (frontRight && rearLeft);
    }

    /**
     * Steering strength by working motors: 1.0, 0.82, then 0.58 for a diagonal pair or 0.43 for an
     * adjacent pair, 0.24 for one and 0 for none.
     */
    private double motorControlFactor() {
        int alive = this.getAliveMotorCount();
        if (alive >= 4) {
            return 1.00D;
        }
        if (alive == 3) {
            return 0.82D;
        }
        if (alive == 2) {
            return this.remainingMotorsOpposite() ? 0.58D : 0.43D;
        }
        if (alive == 1) {
            return 0.24D;
        }
        return 0.0D;
    }

    private Vec3 motorFailureDrift() {
        return DamagedFlightRuntime.flightImpulse(this, this.getMotorStateMask(), this.tickCount, this.remainingMotorsOpposite(), false);
    }

    private void tickAmbientSound() {
        // Counts down to the next hum, then picks a new 160 to 360 tick gap.
        if (--this.ambientSoundTicks > 0) {
            return;
        }
        ThreadLocalRandom random = ThreadLocalRandom.current();
        this.playSound(ModSounds.DRONE_FLYING_HUM, 0.24F, (float) random.nextDouble(0.92D, 1.08D));
        this.ambientSoundTicks = random.nextInt(160, 361);
    }

    private Vec3 eyePosition() {
        double yaw = Math.toRadians(this.getYRot());
        // Point 0.53 blocks ahead and 0.12 above the entity position, used for beams and vision
        // checks.
        return new Vec3(this.getX() - Math.sin(yaw) * 0.53D, this.getY() + 0.12D, this.getZ() + Math.cos(yaw) * 0.53D);
    }

    private Vec3 gunMuzzlePosition(int side) {
        double yaw = Math.toRadians(this.getYRot());
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
        Vec3 right = new Vec3(Math.cos(yaw), 0.0D, Math.sin(yaw));
        // Muzzles sit 0.54 ahead and 0.68 to the side, moving out 0.07 in combat and up to 0.10
        // more with charge. Example: full charge in combat puts the right muzzle 0.85 to the
        // right.
        double charge = this.getChargeProgress() / 100.0D;
        double pull = this.isCombatActive() ? 0.07D : 0.0D;
        return this.position()
            .add(0.0D, 0.12D, 0.0D)
            .add(forward.scale(0.54D))
            .add(right.scale(side * (0.68D + pull + charge * 0.10D)));
    }

    private static Vec3 targetEyePosition(Player player) {
        return new Vec3(player.getX(), player.getEyeY(), player.getZ());
    }

    private static Vec3 yawVector(float yaw) {
        double radians = Math.toRadians(yaw);
        return new Vec3(-Math.sin(radians), 0.0D, Math.cos(radians));
    }

    private static void spawnBeam(ServerLevel level, Vec3 start, Vec3 end, DustParticleOptions particle, double steps, double spread) {
        Vec3 delta = end.subtract(start);
        // At least 3 segments, and count plus one points including both ends. Example: a 10-block
        // beam at 1.45 steps gives 15 segments and 16 particles.
        int count = Math.max(3, (int) Math.ceil(delta.length() * steps));
        for (int i = 0; i <= count; i++) {
            Vec3 point = start.add(delta.scale((double) i / count));
            level.sendParticles(particle, true, true, point.x, point.y, point.z, 1, spread, spread, spread, 0.0D);
        }
    }

    private static int randomInt(int min, int maxExclusive) {
        return ThreadLocalRandom.current().nextInt(min, maxExclusive);
    }



    /**
     * Synced scan animation state: ticks left, mode (1 idle, 2 search, 0 none) and beam length in
     * hundredths of a block.
     */
    private static final EntityDataAccessor<Integer> SCAN_TICKS =
        SynchedEntityData.defineId(SphericalDroneEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> SCAN_MODE =
        SynchedEntityData.defineId(SphericalDroneEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> SCAN_LENGTH_X100 =
        SynchedEntityData.defineId(SphericalDroneEntity.class, EntityDataSerializers.INT);

    /**
     * Server-side animation parameters; they are not synced, and tickScanVisualState rebuilds the
     * first two from synced values when they are zero.
     */
    private int scanVisualTotalTicks;
    private int scanVisualTargetLengthX100;
    private double scanVisualPhaseOffset;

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
        return this.entityData.get(SCAN_LENGTH_X100) / 100.0F;
    }

    private void spawnIdleScan(ServerLevel level) {
        Vec3 eye = this.eyePosition();
        Vec3 forward = yawVector(this.getYRot());
        Vec3 down = new Vec3(0.0D, -1.0D, 0.0D);
        // The idle scan points 9 blocks ahead and down, along forward times 0.9 plus down times
        // 0.52, and stops at the first solid block.
        Vec3 desired = eye.add(forward.scale(0.90D).add(down.scale(0.52D)).normalize().scale(9.0D));
        double length = this.clipToTerrain(level, eye, desired).subtract(eye).length();
        this.beginScanVisual(1, length);
    }

    private void spawnTargetScan(ServerLevel level, Player player) {
        // Intentionally does nothing.
    }

    private void beginScanVisual(int mode, double length) {
        // A scan already playing is never restarted or replaced.
        if (this.entityData.get(SCAN_TICKS) > 0) {
            return;
        }
        this.playSound(ModSounds.DRONE_SCAN, 0.72F, (float) ThreadLocalRandom.current().nextDouble(0.99D, 1.02D));
        // Idle scans last 30 to 49 ticks, search scans 22 to 35.
        int duration = mode == 1 ? randomInt(30, 50) : randomInt(22, 36);
        double shortScale = ThreadLocalRandom.current().nextDouble(0.90D, 1.001D);
        // Length is clamped to 2 through 9.5 blocks, then shortened by up to 10 percent at random.
        double visualLength = Math.max(2.0D, Math.min(length, 9.5D)) * shortScale;
        this.scanVisualTotalTicks = duration;
        this.scanVisualTargetLengthX100 = (int) Math.round(visualLength * 100.0D);
        this.scanVisualPhaseOffset = ThreadLocalRandom.current().nextDouble(0.0D, Math.PI * 2.0D);
        this.entityData.set(SCAN_MODE, mode);
        // The beam starts at 12 percent of its target length, but never below 0.2 blocks.
        int initialLength = Math.max(20, (int) Math.round(this.scanVisualTargetLengthX100 * 0.12D));
        this.entityData.set(SCAN_LENGTH_X100, initialLength);
        this.entityData.set(SCAN_TICKS, duration);
    }

    private void tickScanVisualState() {
        int remaining = this.entityData.get(SCAN_TICKS);
        if (remaining <= 0) {
            return;
        }
        if (this.scanVisualTotalTicks <= 0) {
            this.scanVisualTotalTicks = remaining;
        }
        if (this.scanVisualTargetLengthX100 <= 0) {
            this.scanVisualTargetLengthX100 = Math.max(200, this.entityData.get(SCAN_LENGTH_X100));
        }
        // Progress runs from 0 on the first tick to 1 on the last. Example: a 40-tick scan gives 0
        // with 40 left and 39/39 with 1 left.
        int span = Math.max(2, this.scanVisualTotalTicks);
        double progress = Math.min(1.0D, (double) Math.max(0, span - remaining) / (span - 1));
        // The beam grows over the first 24 percent, holds full length, then shrinks over the last
        // 22 percent, each ramp eased with a smoothstep.
        double grow = progress < 0.24D
            ? smoothStep01(progress / 0.24D)
            : (progress > 0.78D ? smoothStep01((1.0D - progress) / 0.22D) : 1.0D);
        double shimmer = 0.985D + (0.015D * Math.sin(this.tickCount * 0.20D + this.scanVisualPhaseOffset));
        // Length is target times 0.12 plus 0.88 times growth, times a shimmer between 0.97 and
        // 1.0, and never less than 20 hundredths.
        int length = Math.max(20, (int) Math.round(this.scanVisualTargetLengthX100 * ((0.12D + 0.88D * grow) * shimmer)));
        this.entityData.set(SCAN_LENGTH_X100, length);
        remaining--;
        this.entityData.set(SCAN_TICKS, remaining);
        // When the countdown hits zero all scan state is cleared so the client stops drawing the
        // beam.
        if (remaining == 0) {
            this.entityData.set(SCAN_MODE, 0);
            this.entityData.set(SCAN_LENGTH_X100, 0);
            this.scanVisualTotalTicks = 0;
            this.scanVisualTargetLengthX100 = 0;
        }
    }

    private static double smoothStep01(double value) {
        double t = Math.max(0.0D, Math.min(1.0D, value));
        // Classic smoothstep 3t squared minus 2t cubed on a value clamped to 0..1. Example: 0.25
        // gives 0.15625 and 0.5 gives 0.5.
        return t * t * (3.0D - 2.0D * t);
    }


    private void spawnSearchScan(ServerLevel level) {
        Vec3 eye = this.eyePosition();
        // The search beam's length is the distance from the eye to the last known position, cut
        // short where terrain blocks the line.
        double length = this.clipToTerrain(level, eye, this.searchLastKnown).subtract(eye).length();
        this.beginScanVisual(2, length);
    }

    private void rememberDestroyedMotorIfNeeded(int motor) {
        if (this.getMotorState(motor) != 2) {
            return;
        }
        int current = this.getMotorStateMask();
        // Mask 0xFFFFF8FF clears bits 8 to 10, which then store the motor index plus one. Example:
        // motor 2 destroyed stores 3, giving 0x300.
        int withRememberedMotor = (current & 0xFFFFF8FF) | ((motor + 1) << 8);
        this.entityData.set(MOTOR_STATE_MASK, withRememberedMotor);
    }

    private void stopScanVisual() {
        // Clears both the synced and the local scan state so a new scan can start at once.
        this.entityData.set(SCAN_TICKS, 0);
        this.entityData.set(SCAN_MODE, 0);
        this.entityData.set(SCAN_LENGTH_X100, 0);
        this.scanVisualTotalTicks = 0;
        this.scanVisualTargetLengthX100 = 0;
        this.scanVisualPhaseOffset = 0.0D;
    }

}
