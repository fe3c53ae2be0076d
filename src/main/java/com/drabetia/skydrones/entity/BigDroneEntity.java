/*
 * Runs a large hovering hostile drone mob whose server tick drives flight, player detection, a
 * charge-then-fire attack and per-motor damage. Each server tick advances the scan visual, applies
 * arrow hits to the four motors and runs the shared flight and flame runtimes. If no motor
 * survives, the drone falls; otherwise it avoids lightning rods, picks an alerted or visible
 * player, and either charges, orbits, searches or wanders. Charge progress, combat state, the
 * packed motor states and the scan beam are written to synced entity data so clients can read
 * them. Motor damage and body hits alert nearby drones through a shared search state.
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

public final class BigDroneEntity extends PathfinderMob {
    /**
     * Distances are compared squared to skip square roots, so 32 blocks becomes 1024.
     */
    private static final double DETECTION_RANGE = 32.0;
    private static final double DETECTION_RANGE_SQR = DETECTION_RANGE * DETECTION_RANGE;
    /**
     * Squared value of a 4-block radius: crouching players are only spotted this close.
     */
    private static final double SNEAK_EMERGENCY_RANGE_SQR = 16.0;
    private static final double ORBIT_RADIUS = 12.0;
    /**
     * Dot-product threshold between look direction and target direction; a cosine of 0.1 is about
     * 84 degrees, so the cone spans roughly 168 degrees.
     */
    private static final double VISION_CONE_COS = 0.1;

    /**
     * A charge lasts 30 to 44 ticks before any damage penalty, and the lock beam shows only in its
     * final 7 ticks.
     */
    private static final int MIN_CHARGE_TICKS = 30;
    private static final int MAX_CHARGE_TICKS = 44;
    private static final int LOCK_TICKS = 7;

    /**
     * Lowest cooldown applied after an alert or an aborted charge.
     */
    private static final int ABORT_COOLDOWN = 18;

    private static final int SEARCH_ALERT_TICKS = 240;
    /**
     * Applied as a bounding-box inflation, so the alert area is a box, not a sphere.
     */
    private static final double SEARCH_ALERT_RADIUS = 44.0;
    /**
     * A motor counts as damaged at half of this (11) and destroyed at 0.
     */
    private static final float MOTOR_MAX_HEALTH = 22.0F;
    private static final float BODY_ARROW_MULTIPLIER = 1.25F;
    private static final float MOTOR_ARROW_MULTIPLIER = 1.5F;
    /**
     * Squared to 4.41 when testing how close an arrow's path passes a motor centre.
     */
    private static final double MOTOR_HIT_RADIUS = 2.1;
    private static final double MOTOR_SIDE_OFFSET = 5.68;
    private static final double MOTOR_FORWARD_OFFSET = 5.68;
    private static final double MOTOR_HEIGHT = 4.88;

    /**
     * Halo, core and hot variants of each effect are emitted together at shrinking sizes to form a
     * layered glow.
     */
    private static final DustParticleOptions SCAN_HALO_PARTICLE = new DustParticleOptions(0xD96512, 0.74F);
    private static final DustParticleOptions SCAN_CORE_PARTICLE = new DustParticleOptions(0xFF9C26, 0.42F);
    private static final DustParticleOptions SCAN_HOT_PARTICLE = new DustParticleOptions(0xFFF0D0, 0.18F);
    private static final DustParticleOptions CHARGE_PARTICLE = new DustParticleOptions(0xFF8A22, 0.46F);
    private static final DustParticleOptions LASER_HALO_PARTICLE = new DustParticleOptions(0x4FB6E8, 0.48F);
    private static final DustParticleOptions LASER_CORE_PARTICLE = new DustParticleOptions(0x78DCFF, 0.34F);
    private static final DustParticleOptions LASER_HOT_PARTICLE = new DustParticleOptions(0xEAFBFF, 0.16F);
    private static final DustParticleOptions HOVER_JET_HALO_PARTICLE = new DustParticleOptions(0xB95A10, 0.68F);
    private static final DustParticleOptions HOVER_JET_CORE_PARTICLE = new DustParticleOptions(0x78DCFF, 0.4F);
    private static final DustParticleOptions HOVER_JET_HOT_PARTICLE = new DustParticleOptions(0xD9F7FF, 0.2F);
    private static final DustParticleOptions MOTOR_DAMAGE_SPARK = new DustParticleOptions(0xFFAA32, 0.34F);
    private static final DustParticleOptions MOTOR_DAMAGE_SMOKE = new DustParticleOptions(0x55585E, 0.38F);

    /**
     * Kept in 0 to 100; 0 means no charge is running.
     */
    private static final EntityDataAccessor<Integer> CHARGE_PROGRESS = SynchedEntityData.defineId(
            BigDroneEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> COMBAT_ACTIVE = SynchedEntityData.defineId(
            BigDroneEntity.class,
            EntityDataSerializers.BOOLEAN);
    /**
     * Low byte holds two state bits per motor; bits 8 to 10 hold the last destroyed motor.
     */
    private static final EntityDataAccessor<Integer> MOTOR_STATE_MASK = SynchedEntityData.defineId(
            BigDroneEntity.class,
            EntityDataSerializers.INT);

    /**
     * Starts above zero so a newly spawned drone waits before its first charge.
     */
    private int attackCooldown = 39;
    /**
     * Counts down while charging; any value above zero means a charge is in progress.
     */
    private int chargeTicks;
    /**
     * Denominator for converting remaining charge ticks into a 0 to 100 progress value.
     */
    private int currentChargeTotal = MIN_CHARGE_TICKS;
    private int lostSightTicks;
    private int wanderTicks;
    private int ambientSoundTicks = randomInt(90, 190);
    /**
     * -1 means no locked target.
     */
    private int lockedTargetId = -1;
    /**
     * -1 or 1 picks one muzzle side; 0 uses both.
     */
    private int selectedGun = 1;
    private Vec3 wanderTarget = Vec3.ZERO;

    private BlockPos avoidanceRod;
    /**
     * The random start spreads the first rod scan over 0 to 24 ticks.
     */
    private int lightningRodScanTicks = randomInt(0, 25);
    /**
     * Search state set by alerts: remaining ticks, the searched player's id (-1 for none) and the
     * point the sweep circles.
     */
    private int searchTicks;
    private int searchTargetId = -1;
    private Vec3 searchLastKnown = Vec3.ZERO;
    /**
     * Indexed 0 front-left, 1 front-right, 2 rear-left, 3 rear-right, matching the offsets in
     * motorWorldPosition.
     */
    private final float[] motorHealth = {
            MOTOR_MAX_HEALTH,
            MOTOR_MAX_HEALTH,
            MOTOR_MAX_HEALTH,
            MOTOR_MAX_HEALTH
    };

    public BigDroneEntity(EntityType<? extends BigDroneEntity> type, Level level) {
        super(type, level);
        // Gravity is re-evaluated each tick from the number of live motors.
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(CHARGE_PROGRESS, 0);
        builder.define(COMBAT_ACTIVE, false);
        builder.define(MOTOR_STATE_MASK, 0);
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
     * Extracts two bits per motor; for mask 9 (binary 1001), motor 0 reads 1 and motor 1 reads 2.
     */
    public int getMotorState(int motor) {
        return (this.getMotorStateMask() >> (motor * 2)) & 3;
    }
    /**
     * Damaged motors (state 1) still count as alive; only state 2 is excluded.
     */
    public int getAliveMotorCount() {
        int count = 0;

        for (int i = 0; i < 4; i++) {
            if (this.getMotorState(i) != 2) {
                count++;
            }
        }

        return count;
    }

    /**
     * Clamps to 0 to 100, so callers may pass out-of-range values.
     */
    private void setChargeProgress(int progress) {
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
        boolean hurt = super.hurtServer(level, source, isArrowLikeDamage(source) ? amount * BODY_ARROW_MULTIPLIER : amount);

        if (hurt && source.getEntity() instanceof Player player) {
            broadcastSearchAlert(level, player);
        }

        return hurt;
    }

    /**
     * Wearing an iron helmet makes a player immune to alerts, as do death and spectator mode;
     * otherwise a 240-tick search on that player starts.
     */
    public void alertToPlayer(Player player) {
        if (player.getItemBySlot(EquipmentSlot.HEAD).getItem() == Items.IRON_HELMET) {
            return;
        }

        if (!player.isAlive() || player.isSpectator()) {
            return;
        }

        this.searchTicks = SEARCH_ALERT_TICKS;
        this.searchTargetId = player.getId();
        this.searchLastKnown = targetEyePosition(player);
        this.setCombatActive(true);

        // A running charge is dropped silently so the drone restarts its attack cycle against the
        // alerted player.
        if (this.chargeTicks > 0) {
            this.abortAttack(false);
        }

        this.attackCooldown = Math.max(this.attackCooldown, ABORT_COOLDOWN);
    }

    /**
     * The area includes this drone itself, so the damaged drone also enters the search state,
     * along with nearby drones of all three types.
     */
    private void broadcastSearchAlert(ServerLevel level, Player player) {
        AABB area = this.getBoundingBox().inflate(SEARCH_ALERT_RADIUS);

        for (SphericalDroneEntity drone : level.getEntitiesOfClass(SphericalDroneEntity.class, area)) {
            drone.alertToPlayer(player);
        }

        for (BigDroneEntity drone : level.getEntitiesOfClass(BigDroneEntity.class, area)) {
            drone.alertToPlayer(player);
        }

        for (ModelADroneEntity drone : level.getEntitiesOfClass(ModelADroneEntity.class, area)) {
            drone.alertToPlayer(player);
        }
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 80.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.21D)
                .add(Attributes.FOLLOW_RANGE, 34.0D);
    }

    @Override
    public void tick() {
        // Set before super.tick so this tick's physics already reflect whether any motor still
        // lifts the drone.
        this.setNoGravity(this.getAliveMotorCount() > 0);
        super.tick();

        // Clients stop here; all behaviour below runs on the server and reaches clients through
        // synced data.
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }

        this.tickScanVisualState();
        this.tickMotorProjectileHits(level);
        ProjectileFlightRuntime.tick(level, this);
        BigDroneFlameRuntime.tick(level, this);
        // The 2.84 and 2.44 values match the side/forward and height offsets used by
        // motorWorldPosition.
        DamagedFlightRuntime.tick(
            level,
            this,
            getMotorStateMask(),
            tickCount,
            2.84D,
            2.84D,
            2.44D,
            true);

        // With every motor destroyed, the drone drops with gravity, damps horizontal speed by
        // 0.987 per tick and stops targeting, while the search timer keeps running down.
        if (this.getAliveMotorCount() <= 0) {
            this.setNoGravity(false);
            this.setCombatActive(false);

            if (this.chargeTicks > 0) {
                this.abortAttack(false);
            }

            this.setDeltaMovement(this.getDeltaMovement().x * 0.987D, this.getDeltaMovement().y,
                    this.getDeltaMovement().z * 0.987D);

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

        // When a rod is close, avoidance steers the drone and the rest of the tick is skipped.
        if (this.handleLightningRodAvoidance(level)) {
            return;
        }

        // An alerted search target takes priority over a fresh detection scan.
        Player target = findAlertTarget(level);

        if (target == null) {
            target = findDetectablePlayer(level);
        }

        if (target == null) {
            if (this.searchTicks > 0) {
                this.tickSearchState(level);
                return;
            }

            // Abandoning a lock plays the disengage sound only if a charge was actually active.
            if (this.lockedTargetId != -1) {
                this.abortAttack(true);
                this.lockedTargetId = -1;
            }

            this.setCombatActive(false);
            this.idleFlight(level);
            // An idle scan is requested every 14 ticks; beginScanVisual ignores the request while
            // one is still showing.
            if (this.tickCount % 14 == 0) {
                this.spawnIdleScan(level);
            }
            return;
        }

        this.setCombatActive(true);

        // Switching targets forces a cooldown of at least 20 to 37 ticks before a charge can
        // start.
        if (this.lockedTargetId != target.getId()) {
            this.lockedTargetId = target.getId();
            this.attackCooldown = Math.max(this.attackCooldown, randomInt(20, 38));
            this.playSound(ModSounds.DRONE_ACQUIRE, 0.38F, 1.78F);
        }

        this.faceTarget(target);

        // Sight needs both an unblocked line and the target inside the forward cone.
        boolean hasSight = this.hasLineOfSight(target) && this.isWithinVisionCone(target);

        if (!hasSight) {
            this.lostSightTicks++;

            // A charge survives up to 5 ticks of lost sight before being dropped.
            if (this.chargeTicks > 0 && this.lostSightTicks > 5) {
                this.abortAttack(false);
            }
        } else {
            this.lostSightTicks = 0;
        }

        // While charging, the drone holds position instead of orbiting.
        if (this.chargeTicks > 0) {
            this.stabilizeForCharge(target);
            this.tickCharge(level, target, hasSight);
            return;
        }

        this.orbitTarget(target);
        if (!hasSight) {
            // Without sight the cooldown grows by one per tick, capped at 46.
            this.attackCooldown = Math.min(46, this.attackCooldown + 1);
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

        // Each ready tick has a 40% chance to postpone the attack by 18 to 41 ticks, which varies
        // the rhythm of attacks.
        if (ThreadLocalRandom.current().nextDouble() < 0.40D) {
            this.attackCooldown = randomInt(18, 42);
            return;
        }

        this.beginCharge();
    }

    /**
     * Only the searched player is checked, within 36 blocks (1296 squared) with line of sight; the
     * vision cone is not required, so an alerted drone can spot them behind it.
     */
    private Player findAlertTarget(ServerLevel level) {
        if (this.searchTicks <= 0 || this.searchTargetId < 0) {
            return null;
        }

        for (Player player : level.players()) {
            if (player.getId() != this.searchTargetId) {
                continue;
            }

            // A dead or spectating target ends the search immediately.
            if (!player.isAlive() || player.isSpectator()) {
                this.searchTicks = 0;
                this.searchTargetId = -1;
                return null;
            }

            double dx = player.getX() - this.getX();
            double dy = player.getY() - this.getY();
            double dz = player.getZ() - this.getZ();

            if (dx * dx + dy * dy + dz * dz <= 1296.0D
                    && this.isDetectable(player)
                    && this.hasLineOfSight(player)) {
                this.searchLastKnown = targetEyePosition(player);
                return player;
            }

            // Out of range or unseen returns null but keeps the search running, so the sweep
            // continues.
            return null;
        }

        return null;
    }

    /**
     * Circles the last known position at radius 3.4 and 1.65 blocks above it; at 0.105 radians per
     * tick one lap takes about 60 ticks, and the id offsets the phase so drones don't overlap.
     */
    private void tickSearchState(ServerLevel level) {
        this.setCombatActive(true);

        if (this.lockedTargetId != -1) {
            this.lockedTargetId = -1;
            if (this.chargeTicks > 0) {
                this.abortAttack(false);
            }
        }

        double angle = this.tickCount * 0.105D + this.getId() * 0.47D;
        double radius = 3.4D;
        Vec3 sweep = new Vec3(
                this.searchLastKnown.x + Math.cos(angle) * radius,
                this.searchLastKnown.y + 1.65D + Math.sin(angle * 0.55D) * 0.35D,
                this.searchLastKnown.z + Math.sin(angle) * radius);

        this.steerToward(sweep, 0.028D, 0.24D);
        this.faceSearchPoint(this.searchLastKnown);

        // Requests a search scan every 4 ticks, though a scan already showing blocks a new one.
        if ((this.tickCount & 3) == 0) {
            this.spawnSearchScan(level);
        }

        if (this.searchTicks <= 0) {
            this.searchTargetId = -1;
            this.setCombatActive(false);
        }
    }

    private void faceSearchPoint(Vec3 point) {
        double dx = point.x - this.getX();
        double dy = point.y - (this.getY() + 0.18D);
        double dz = point.z - this.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // Converts to the game's yaw, where 0 faces +Z: a point straight along +Z gives atan2 of
        // 90 degrees, minus 90, so yaw 0. Pitch is negated because a negative pitch looks up.
        this.setYRot((float) (Math.atan2(dz, dx) * (180.0D / Math.PI)) - 90.0F);
        this.setXRot((float) -(Math.atan2(dy, horizontal) * (180.0D / Math.PI)));
    }

    /**
     * Picks the nearest qualifying player; the starting best is just above the range so any player
     * inside it can win.
     */
    private Player findDetectablePlayer(ServerLevel level) {
        Player best = null;
        double bestDistance = DETECTION_RANGE_SQR + 0.001D;

        for (Player player : level.players()) {
            if (!isDetectable(player)) {
                continue;
            }

            double dx = player.getX() - this.getX();
            double dy = player.getY() - this.getY();
            double dz = player.getZ() - this.getZ();
            double distance = dx * dx + dy * dy + dz * dz;

            if (distance <= DETECTION_RANGE_SQR
                    && this.hasLineOfSight(player)
                    && this.isWithinVisionCone(player)
                    && (!player.isCrouching() || distance <= SNEAK_EMERGENCY_RANGE_SQR)
                    && distance < bestDistance) {
                best = player;
                bestDistance = distance;
            }
        }

        return best;
    }

    private boolean isWithinVisionCone(Player player) {
        Vec3 to = targetEyePosition(player).subtract(this.eyePosition());

        // A target at the eye position counts as visible, which avoids normalizing a zero vector.
        if (to.lengthSqr() < 0.0001D) {
            return true;
        }

        return this.getLookAngle().normalize().dot(to.normalize()) >= VISION_CONE_COS;
    }

    /**
     * An iron helmet, an iron block in either hand, or standing in tall plants hides a player, as
     * does being dead or spectating.
     */
    private boolean isDetectable(Player player) {
        if (player.getItemBySlot(EquipmentSlot.HEAD).getItem() == Items.IRON_HELMET) {
            return false;
        }

        if (!player.isAlive() || player.isSpectator()) {
            return false;
        }

        if (player.getMainHandItem().getItem() == Items.IRON_BLOCK) {
            return false;
        }

        if (player.getOffhandItem().getItem() == Items.IRON_BLOCK) {
            return false;
        }

        return !this.isHiddenByTallVegetation(player);
    }

    private boolean isHiddenByTallVegetation(Player player) {
        // Checks the player's feet block plus the blocks above and below it.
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

    /**
     * A drone down to one motor refuses to charge and waits at least 38 ticks.
     */
    private void beginCharge() {
        int alive = this.getAliveMotorCount();

        if (alive <= 1) {
            this.attackCooldown = Math.max(this.attackCooldown, ABORT_COOLDOWN + 20);
            return;
        }

        ThreadLocalRandom random = ThreadLocalRandom.current();
        // Damage lengthens the charge: with two motors a rolled 35 becomes 47 ticks.
        int damagePenalty = alive == 2 ? 12 : (alive == 3 ? 5 : 0);

        this.currentChargeTotal = random.nextInt(MIN_CHARGE_TICKS, MAX_CHARGE_TICKS + 1) + damagePenalty;
        this.chargeTicks = this.currentChargeTotal;

        double gunRoll = random.nextDouble();
        // 12% chance of both muzzles (0), 44% for side -1 and 44% for side 1.
        this.selectedGun = gunRoll < 0.12D ? 0 : (gunRoll < 0.56D ? -1 : 1);

        // Progress starts at 1 so clients see the charge begin at once, since 0 means idle.
        this.setChargeProgress(1);

        this.playSound(ModSounds.DRONE_CHARGE, 0.58F, (float) random.nextDouble(0.80D, 0.92D));
    }

    /**
     * Losing detectability or leaving the 32-block range aborts with the warning sound; losing
     * sight for more than 5 ticks aborts silently.
     */
    private void tickCharge(ServerLevel level, Player target, boolean hasSight) {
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

        if (!hasSight && this.lostSightTicks > 5) {
            this.abortAttack(false);
            return;
        }

        // With total 40 and 30 ticks left, progress is 10/40 of 100, so 25; the first tick
        // computes 0 and is clamped to 1.
        int progress = Math.max(1, Math.min(100,
                (int) Math.round(((double) (this.currentChargeTotal - this.chargeTicks)
                        / this.currentChargeTotal) * 100.0D)));

        this.setChargeProgress(progress);
        this.spawnChargeParticles(level, progress / 100.0D);

        // During the last 7 ticks, with sight, the lock beam is drawn on even ticks, and the lock
        // sound plays once at exactly 7.
        if (this.chargeTicks <= LOCK_TICKS && hasSight) {
            if ((this.chargeTicks & 1) == 0) {
                this.spawnGlowBeam(level, this.eyePosition(), targetEyePosition(target), true);
            }

            if (this.chargeTicks == LOCK_TICKS) {
                this.playSound(ModSounds.DRONE_LOCK, 0.39F, 1.0F);
            }
        }

        // Decrementing after the visuals means the shot happens on the tick the counter reaches 0.
        this.chargeTicks--;

        if (this.chargeTicks > 0) {
            return;
        }

        // Detectability is checked again at the moment of firing; a failed shot only gets the
        // short abort cooldown.
        if (hasSight && this.isDetectable(target)) {
            this.fireLaser(level, target);
            this.attackCooldown = this.choosePostFireCooldown();
        } else {
            this.attackCooldown = ABORT_COOLDOWN;
        }

        this.setChargeProgress(0);
    }

    /**
     * Base 52 to 96 ticks, a 27% chance of 26 to 51 more, plus 12, 30 or 65 as motors are lost;
     * with four motors the result lies in 52 to 147.
     */
    private int choosePostFireCooldown() {
        ThreadLocalRandom random = ThreadLocalRandom.current();

        int cooldown = random.nextInt(52, 97);

        if (random.nextDouble() < 0.27D) {
            cooldown += random.nextInt(26, 52);
        }

        int alive = this.getAliveMotorCount();

        if (alive == 3) {
            cooldown += 12;
        } else if (alive == 2) {
            cooldown += 30;
        } else if (alive <= 1) {
            cooldown += 65;
        }

        return cooldown;
    }

    private void abortAttack(boolean playWarning) {
        // Captured before the reset, because the reset clears both signals.
        boolean wasActive = this.chargeTicks > 0 || this.getChargeProgress() > 0;

        this.chargeTicks = 0;
        this.setChargeProgress(0);
        // Gives a cooldown of 20 to 31 ticks.
        this.attackCooldown = ABORT_COOLDOWN + randomInt(2, 14);
        this.lostSightTicks = 0;

        if (playWarning && wasActive) {
            this.playSound(ModSounds.DRONE_DISENGAGE, 0.30F, 1.65F);
        }
    }

    private boolean handleLightningRodAvoidance(ServerLevel level) {
        // Rescans for a rod every 24 ticks.
        if (--this.lightningRodScanTicks <= 0) {
            this.avoidanceRod = LightningRodAvoidance.findNearbyRod(level, this.blockPosition(), LightningRodAvoidance.SEARCH_RADIUS);
            this.lightningRodScanTicks = LightningRodAvoidance.RESCAN_TICKS;
        }

        // Returns true only when it took control of the drone's movement this tick.
        if (this.avoidanceRod == null) {
            return false;
        }

        // If the remembered rod is gone, the timer is zeroed so the pre-decrement triggers a
        // rescan on the next tick.
        if (!LightningRodAvoidance.isLightningRod(level, this.avoidanceRod)) {
            this.avoidanceRod = null;
            this.lightningRodScanTicks = 0;
            return false;
        }

        // Distance is horizontal only, measured from the centre of the rod block.
        double dx = this.getX() - (this.avoidanceRod.getX() + 0.5D);
        double dz = this.getZ() - (this.avoidanceRod.getZ() + 0.5D);
        double distanceSquared = dx * dx + dz * dz;

        if (distanceSquared > LightningRodAvoidance.AVOIDANCE_START_RADIUS * LightningRodAvoidance.AVOIDANCE_START_RADIUS) {
            return false;
        }

        // Inside the avoidance radius any lock or charge is dropped before fleeing.
        if (this.chargeTicks > 0 || this.lockedTargetId != -1) {
            this.abortAttack(false);
            this.lockedTargetId = -1;
        }

        this.setCombatActive(false);

        Vec3 away = new Vec3(dx, 0.0D, dz);
        // Directly above the rod there is no away direction, so one is derived from the id and
        // tick.
        if (away.lengthSqr() < 0.0001D) {
            double angle = this.getId() * 0.73D + this.tickCount * 0.07D;
            away = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
        } else {
            away = away.normalize();
        }

        // Aims 10 blocks outward at the current height; inside the protection radius it flees
        // faster (0.082 instead of 0.060).
        Vec3 escape = new Vec3(
                this.getX() + away.x * 10.0D,
                this.getY(),
                this.getZ() + away.z * 10.0D);

        double speed = distanceSquared <= LightningRodAvoidance.PROTECTION_RADIUS * LightningRodAvoidance.PROTECTION_RADIUS ? 0.082D : 0.060D;
        this.steerToward(escape, speed, 0.34D);
        this.facePatrolDirection(this.getDeltaMovement());

        return true;
    }

    private void faceTarget(Player target) {
        // Any scan beam is cleared as soon as the drone faces a target, so scans don't show during
        // combat.
        this.stopScanVisual();
        double dx = target.getX() - this.getX();
        double dy = target.getEyeY() - (this.getY() + 0.18D);
        double dz = target.getZ() - this.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);

        this.setYRot((float) (Math.atan2(dz, dx) * (180.0D / Math.PI)) - 90.0F);
        this.setXRot((float) -(Math.atan2(dy, horizontal) * (180.0D / Math.PI)));
    }

    private void facePatrolDirection(Vec3 motion) {
        // Only turns when horizontal speed exceeds about 0.028 blocks per tick, easing 20% of the
        // gap each tick: from 50 toward 90 degrees it moves to 58.
        if (motion.horizontalDistanceSqr() > 0.0008D) {
            float targetYaw = (float) (Math.atan2(motion.z, motion.x) * (180.0D / Math.PI)) - 90.0F;
            float delta = com.drabetia.skydrones.Math.wrapDegrees(targetYaw - this.getYRot());
            this.setYRot(this.getYRot() + delta * 0.20F);
        }

        // Fixed small positive pitch, tilting the nose slightly down while patrolling.
        this.setXRot(2.5F);
    }

    /**
     * At 0.04 radians per tick one lap takes about 157 ticks; the radius varies 12 ± 1.35 and the
     * height 2.2 ± 0.75 above the target's feet.
     */
    private void orbitTarget(Player target) {
        double angle = this.tickCount * 0.040D + this.getId() * 0.73D;
        double orbit = ORBIT_RADIUS + Math.sin(this.tickCount * 0.021D + this.getId()) * 1.35D;
        double height = target.getY() + 2.2D + Math.sin(angle * 0.63D) * 0.75D;

        this.steerToward(new Vec3(
                target.getX() + Math.cos(angle) * orbit,
                height,
                target.getZ() + Math.sin(angle) * orbit), 0.033D, 0.29D);
    }

    /**
     * Damps velocity to 72%, nudges toward a point 1.8 above the target's feet straight below or
     * above the drone, ignores gaps under 0.2 blocks, and caps speed at 0.075.
     */
    private void stabilizeForCharge(Player target) {
        Vec3 hover = new Vec3(this.getX(), target.getY() + 1.8D, this.getZ());
        Vec3 toHover = hover.subtract(this.position());
        Vec3 velocity = this.getDeltaMovement().scale(0.72D);

        if (toHover.lengthSqr() > 0.04D) {
            velocity = velocity.add(toHover.normalize().scale(0.010D));
        }

        if (velocity.lengthSqr() > 0.075D * 0.075D) {
            velocity = velocity.normalize().scale(0.075D);
        }

        this.setDeltaMovement(velocity);
    }

    private void idleFlight(ServerLevel level) {
        ThreadLocalRandom random = ThreadLocalRandom.current();

        // A new wander point is chosen when the timer runs out or the drone is within about 1.41
        // blocks of it.
        if (--this.wanderTicks <= 0 || this.position().distanceToSqr(this.wanderTarget) < 2.0D) {
            this.wanderTarget = this.position().add(
                    random.nextDouble(-9.0D, 9.0D),
                    random.nextDouble(-4.1D, 2.1D),
                    random.nextDouble(-9.0D, 9.0D));
            this.wanderTicks = random.nextInt(72, 151);
        }

        this.steerToward(this.wanderTarget, 0.019D, 0.19D);
        this.facePatrolDirection(this.getDeltaMovement());
    }

    private void steerToward(Vec3 target, double acceleration, double speedCap) {
        // The goal is first passed through the shared flight-pathing adjustment, and the drone
        // steers at the adjusted point.
        Vec3 flightTarget = FlightPathingRuntime.adjustTarget((ServerLevel) this.level(), this, target, 3.1D, 2.45D);
        int alive = this.getAliveMotorCount();
        double control = this.motorControlFactor();
        Vec3 to = flightTarget.subtract(this.position());
        // Drag is lighter with two or fewer motors, so damaged drones carry momentum longer.
        Vec3 velocity = this.getDeltaMovement().scale(alive <= 2 ? 0.93D : 0.90D);

        if (to.lengthSqr() > 0.010D) {
            velocity = velocity.add(to.normalize().scale(acceleration * control));
        }

        velocity = velocity.add(this.motorFailureDrift());
        // Sink grows with each lost motor; two diagonal motors sink less than two on the same
        // side.
        if (alive == 3) {
            velocity = velocity.add(0.0D, -0.002D, 0.0D);
        } else if (alive == 2) {
            velocity = velocity.add(0.0D, this.remainingMotorsOpposite() ? -0.005D : -0.009D, 0.0D);
        } else if (alive == 1) {
            velocity = velocity.add(0.0D, -0.019D, 0.0D);
        }

        // Cap scales with motor control: an orbit cap of 0.29 with three motors becomes 0.2436.
        double cappedSpeed = speedCap * control;

        if (cappedSpeed > 0.001D && velocity.lengthSqr() > cappedSpeed * cappedSpeed) {
            velocity = velocity.normalize().scale(cappedSpeed);
        }

        this.setDeltaMovement(velocity);
    }

    private void fireLaser(ServerLevel level, Player target) {
        // The shot itself is run by the flame runtime, which receives the chosen gun and both
        // muzzle positions.
        BigDroneFlameRuntime.beginBurst(level, this, target, this.selectedGun, gunMuzzlePosition(-1),
            gunMuzzlePosition(1));
        this.playSound(ModSounds.DRONE_FIRE, 0.92F, 0.74F);
    }

    private void spawnChargeParticles(ServerLevel level, double progress) {
        // Gun 0 passes both checks, so both muzzles glow.
        if (this.selectedGun <= 0) {
            this.spawnGunChargeParticles(level, gunMuzzlePosition(-1), progress, 0.0D);
        }

        if (this.selectedGun >= 0) {
            this.spawnGunChargeParticles(level, gunMuzzlePosition(1), progress, Math.PI);
        }

        // Past 68% progress, a core particle flashes at the eye on even ticks.
        if (progress > 0.68D && (this.tickCount & 1) == 0) {
            Vec3 eye = this.eyePosition();
            level.sendParticles(LASER_CORE_PARTICLE, true, true, eye.x, eye.y, eye.z, 1, 0.02D, 0.02D, 0.02D, 0.0D);
        }
    }

    private void spawnGunChargeParticles(ServerLevel level, Vec3 muzzle, double progress, double offset) {
        // Particles spiral inward: radius 0.68 at the start of a charge and 0.06 at full charge,
        // with a third particle past 72%.
        double radius = 0.62D * (1.0D - progress) + 0.06D;
        double angle = this.tickCount * 0.78D + offset;
        int count = progress > 0.72D ? 3 : 2;

        for (int i = 0; i < count; i++) {
            double a = angle + (Math.PI * 2.0D * i / count);
            Vec3 p = muzzle.add(Math.cos(a) * radius, Math.sin(a * 1.6D) * radius * 0.42D, Math.sin(a) * radius);
            level.sendParticles(CHARGE_PARTICLE, true, true, p.x, p.y, p.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    private void spawnImpactBurst(ServerLevel level, Vec3 point) {
        level.sendParticles(LASER_HALO_PARTICLE, true, true, point.x, point.y, point.z, 3, 0.08D, 0.08D, 0.08D, 0.004D);
        level.sendParticles(LASER_CORE_PARTICLE, true, true, point.x, point.y, point.z, 2, 0.035D, 0.035D, 0.035D, 0.002D);
        level.sendParticles(LASER_HOT_PARTICLE, true, true, point.x, point.y, point.z, 1, 0.015D, 0.015D, 0.015D, 0.0D);
    }

    private Vec3 clipToTerrain(ServerLevel level, Vec3 from, Vec3 to) {
        // Ignores fluids and returns the first collider block hit, or the end point when nothing
        // blocks the ray.
        return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .getLocation();
    }

    private void spawnGlowBeam(ServerLevel level, Vec3 from, Vec3 to, boolean lockIndicator) {
        // The lock indicator is drawn as two dotted lines, a spread-out halo and a denser core.
        if (lockIndicator) {
            spawnBeam(level, from, to, LASER_HALO_PARTICLE, 1.45D, 0.006D);
            spawnBeam(level, from, to, LASER_CORE_PARTICLE, 2.3D, 0.0D);
            return;
        }

        Vec3 dir = to.subtract(from).normalize();
        level.sendParticles(LASER_HALO_PARTICLE, true, true, from.x, from.y, from.z, 0, dir.x * 1.55D,
                dir.y * 1.55D, dir.z * 1.55D, 1.0D);
        level.sendParticles(LASER_CORE_PARTICLE, true, true, from.x, from.y, from.z, 0, dir.x * 1.78D,
                dir.y * 1.78D, dir.z * 1.78D, 1.0D);
        level.sendParticles(LASER_HOT_PARTICLE, true, true, from.x, from.y, from.z, 0, dir.x * 2.02D,
                dir.y * 2.02D, dir.z * 2.02D, 1.0D);
    }

    private void spawnMotorThrusterParticles(ServerLevel level) {
        // Runs every other tick; a count of 0 makes the offsets act as particle velocity.
        if ((this.tickCount & 1) != 0) {
            return;
        }

        Vec3 motion = this.getDeltaMovement();
        double strafeX = -(motion.x * 0.18D);
        double strafeZ = -(motion.z * 0.18D);
        // Exhaust aims against horizontal motion and downward between 0.11 and 0.19 blocks per
        // tick.
        double downward = -0.11D - Math.min(Math.abs(motion.y) * 0.22D, 0.08D);
        double baseX = this.getX();
        double baseY = this.getBoundingBox().minY + 0.10D;
        double baseZ = this.getZ();

        level.sendParticles(SkyParticles.THRUSTER_CORE, true, true, baseX, baseY, baseZ, 0,
                strafeX, downward, strafeZ, 0.0D);
        level.sendParticles(SkyParticles.THRUSTER_HOT, true, true, baseX, baseY + 0.03D, baseZ, 0,
                strafeX * 0.55D, downward * 0.82D, strafeZ * 0.55D, 0.0D);

        if ((this.tickCount & 3) == 0) {
            level.sendParticles(SkyParticles.THRUSTER_HOT, true, true, baseX, baseY + 0.015D, baseZ, 0,
                    strafeX * 0.24D, downward * 0.65D, strafeZ * 0.24D, 0.0D);
        }
    }
    private void tickMotorProjectileHits(ServerLevel level) {
        // Any entity whose class name contains "arrow" within 8.75 blocks is tested against the
        // motors.
        AABB area = this.getBoundingBox().inflate(8.75D);
        for (Entity entity : level.getEntitiesOfClass(Entity.class, area)) {
            if (entity == this || !entity.getClass().getSimpleName().toLowerCase().contains("arrow")) {
                continue;
            }

            Vec3 end = entity.position();
            Vec3 velocity = entity.getDeltaMovement();
            // Rebuilds last tick's path by stepping back one velocity, so fast arrows that passed
            // a motor between ticks are still caught.
            Vec3 start = new Vec3(end.x - velocity.x, end.y - velocity.y, end.z - velocity.z);
            int motor = this.findMotorAlongSegment(start, end);
            if (motor < 0) {
                continue;
            }

            float velocityLength = (float) Math.sqrt(
                    velocity.x * velocity.x + velocity.y * velocity.y + velocity.z * velocity.z);
            // Speed is clamped to 2 to 4 and then scaled by 1.5, so each hit does 3 to 6; at 4.5
            // per hit a motor becomes damaged on the third hit and is destroyed on the fifth.
            float impactSpeed = (float) Math.max(2.0D, Math.min(4.0D, velocityLength));
            Player attacker = this.projectileOwner(entity);
            // Without a player owner, blame goes to the nearest player within 48 blocks of the
            // arrow.
            if (attacker == null) {
                attacker = this.nearestPlayerTo(level, end, 48.0D);
            }

            this.damageMotor(level, motor, impactSpeed * MOTOR_ARROW_MULTIPLIER, attacker);
            try {
                // Removing the arrow stops the same arrow from damaging a motor again on the next
                // tick.
                entity.getClass().getMethod("discard").invoke(entity);
            } catch (ReflectiveOperationException ignored) {
            }
        }
    }

    /**
     * Returns the live motor nearest the segment within 2.1 blocks, or -1; the threshold shrinks
     * as motors match, and on a tie the later index wins.
     */
    private int findMotorAlongSegment(Vec3 start, Vec3 end) {
        double maxDistanceSqr = MOTOR_HIT_RADIUS * MOTOR_HIT_RADIUS;
        int bestMotor = -1;

        for (int motor = 0; motor < 4; motor++) {
            if (this.getMotorState(motor) == 2) {
                continue;
            }

            double distance = pointSegmentDistanceSqr(this.motorWorldPosition(motor), start, end);
            if (distance <= maxDistanceSqr) {
                maxDistanceSqr = distance;
                bestMotor = motor;
            }
        }

        return bestMotor;
    }

    /**
     * Projects the point onto the segment and clamps to its ends: point (1,1,0) against
     * (0,0,0)–(2,0,0) gives progress 0.5, closest (1,0,0), result 1.
     */
    private static double pointSegmentDistanceSqr(Vec3 point, Vec3 start, Vec3 end) {
        double dx = end.x - start.x;
        double dy = end.y - start.y;
        double dz = end.z - start.z;
        double px = point.x - start.x;
        double py = point.y - start.y;
        double pz = point.z - start.z;
        double lengthSqr = dx * dx + dy * dy + dz * dz;
        // A near-zero segment is treated as its start point.
        double progress = lengthSqr < 1.0E-8D
                ? 0.0D
                : (px * dx + py * dy + pz * dz) / lengthSqr;

        progress = Math.max(0.0D, Math.min(1.0D, progress));
        double closeX = start.x + dx * progress - point.x;
        double closeY = start.y + dy * progress - point.y;
        double closeZ = start.z + dz * progress - point.z;
        return closeX * closeX + closeY * closeY + closeZ * closeZ;
    }

    /**
     * Found by reflection; a non-player owner or a failed lookup gives null.
     */
    private Player projectileOwner(Entity projectile) {
        try {
            Object owner = projectile.getClass().getMethod("getOwner").invoke(projectile);
            return owner instanceof Player player ? player : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Measures to eye height; a player exactly at the maximum distance is excluded.
     */
    private Player nearestPlayerTo(ServerLevel level, Vec3 point, double maxDistance) {
        Player best = null;
        double bestDistanceSqr = maxDistance * maxDistance;

        for (Player player : level.players()) {
            if (!player.isAlive() || player.isSpectator()) {
                continue;
            }

            double dx = player.getX() - point.x;
            double dy = player.getEyeY() - point.y;
            double dz = player.getZ() - point.z;
            double distanceSqr = dx * dx + dy * dy + dz * dz;
            if (distanceSqr < bestDistanceSqr) {
                best = player;
                bestDistanceSqr = distanceSqr;
            }
        }

        return best;
    }

    /**
     * Checks the direct entity's class name by reflection; any failure counts as not arrow-like.
     */
    private static boolean isArrowLikeDamage(DamageSource source) {
        try {
            Object directEntity = source.getClass().getMethod("getDirectEntity").invoke(source);
            return directEntity != null && directEntity.getClass().getSimpleName().toLowerCase().contains("arrow");
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    private void damageMotor(ServerLevel level, int motor, float amount, Player attacker) {
        // Indices outside 0 to 3 and already destroyed motors are ignored.
        if (motor < 0 || motor >= 4 || this.getMotorState(motor) == 2) {
            return;
        }

        this.motorHealth[motor] = Math.max(0.0F, this.motorHealth[motor] - amount);
        // The mask is rebuilt before the destroyed-motor bits are written, so the rebuild doesn't
        // overwrite them.
        this.updateMotorStateMask();
        this.rememberDestroyedMotorIfNeeded(motor);

        Vec3 point = this.motorWorldPosition(motor);
        int state = this.getMotorState(motor);
        // Destroyed motors produce more sparks and smoke and a louder, lower hurt sound.
        level.sendParticles(MOTOR_DAMAGE_SPARK, true, true, point.x, point.y, point.z,
                state == 2 ? 10 : 5, 0.13D, 0.11D, 0.13D, 0.0D);

        if (state >= 1) {
            level.sendParticles(MOTOR_DAMAGE_SMOKE, true, true, point.x, point.y, point.z,
                    state == 2 ? 6 : 2, 0.13D, 0.10D, 0.13D, 0.0D);
        }

        this.playSound(ModSounds.DRONE_HURT, state == 2 ? 0.72F : 0.46F, state == 2 ? 0.66F : 0.84F);

        if (attacker != null) {
            this.broadcastSearchAlert(level, attacker);
        }

        // Losing a motor that leaves one or none alive cancels a running charge.
        if (state == 2 && this.getAliveMotorCount() <= 1 && this.chargeTicks > 0) {
            this.abortAttack(false);
        }
    }

    // Two bits per motor in the low byte: 0 intact, 1 damaged, 2 destroyed.
    private void updateMotorStateMask() {
        // Clears only the low byte, keeping the destroyed-motor bits; health 11 maps to state 1
        // and health 0 to state 2.
        int mask = this.entityData.get(MOTOR_STATE_MASK) & ~0x000000FF;

        for (int motor = 0; motor < 4; motor++) {
            int state = this.motorHealth[motor] <= 0.0F
                    ? 2
                    : this.motorHealth[motor] <= MOTOR_MAX_HEALTH * 0.5F ? 1 : 0;
            mask |= (state & 3) << (motor * 2);
        }

        this.entityData.set(MOTOR_STATE_MASK, mask);
    }

    /**
     * Rotates a square of offsets by yaw: at yaw 0 forward is +Z and right is +X, so motor 0 sits
     * at (-2.84, 2.44, 2.84) from the entity's position.
     */
    private Vec3 motorWorldPosition(int motor) {
        double yaw = Math.toRadians(this.getYRot());
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
        Vec3 right = new Vec3(Math.cos(yaw), 0.0D, Math.sin(yaw));
        double side = motor == 0 || motor == 2 ? -2.84D : 2.84D;
        double nose = motor == 0 || motor == 1 ? 2.84D : -2.84D;
        return this.position()
                .add(0.0D, 2.44D, 0.0D)
                .add(right.scale(side))
                .add(forward.scale(nose));
    }

    private boolean remainingMotorsOpposite() {
        if (this.getAliveMotorCount() != 2) {
            return false;
        }

        boolean frontLeft = this.getMotorState(0) != 2;
        boolean frontRight = this.getMotorState(1) != 2;
        boolean rearLeft = this.getMotorState(2) != 2;
        boolean rearRight = this.getMotorState(3) != 2;
        // Diagonal survivors count as opposite and give better control and less sink than two
        // motors on the same side.
        return (frontLeft && rearRight) || (frontRight && rearLeft);
    }

    /**
     * Scales both steering acceleration and speed cap; 0 with no motors.
     */
    private double motorControlFactor() {
        int alive = this.getAliveMotorCount();
        if (alive >= 4) {
            return 1.0D;
        }
        if (alive == 3) {
            return 0.84D;
        }
        if (alive == 2) {
            return this.remainingMotorsOpposite() ? 0.62D : 0.46D;
        }
        if (alive == 1) {
            return 0.26D;
        }
        return 0.0D;
    }

    private Vec3 motorFailureDrift() {
        return DamagedFlightRuntime.flightImpulse(this, this.getMotorStateMask(), this.tickCount,
                this.remainingMotorsOpposite(), true);
    }

    private void tickAmbientSound() {
        if (--this.ambientSoundTicks > 0) {
            return;
        }

        ThreadLocalRandom random = ThreadLocalRandom.current();
        this.playSound(ModSounds.DRONE_FLYING_HUM, 0.24F, (float) random.nextDouble(0.92D, 1.08D));
        // The next hum comes after 160 to 360 ticks.
        this.ambientSoundTicks = random.nextInt(160, 361);
    }

    /**
     * A point 0.74 blocks ahead and 0.12 up, used for sight cones, scans and beams.
     */
    private Vec3 eyePosition() {
        double yaw = Math.toRadians(this.getYRot());
        return new Vec3(
                this.getX() - Math.sin(yaw) * 0.74D,
                this.getY() + 0.12D,
                this.getZ() + Math.cos(yaw) * 0.74D);
    }

    private Vec3 gunMuzzlePosition(int side) {
        double yaw = Math.toRadians(this.getYRot());
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
        Vec3 right = new Vec3(Math.cos(yaw), 0.0D, Math.sin(yaw));
        double chargeFill = this.getChargeProgress() / 100.0D;
        // Muzzles spread with combat and charge: in combat at 50% charge the sideways offset is
        // 1.02 + 0.12 + 0.08 = 1.22.
        double lateral = side * (1.02D + (this.isCombatActive() ? 0.12D : 0.0D) + chargeFill * 0.16D);

        return this.position()
                .add(0.0D, 0.08D, 0.0D)
                .add(forward.scale(0.82D))
                .add(right.scale(lateral));
    }

    private static Vec3 targetEyePosition(Player player) {
        return new Vec3(player.getX(), player.getEyeY(), player.getZ());
    }

    /**
     * Same forward vector as motorWorldPosition.
     */
    private static Vec3 yawVector(float yawDegrees) {
        double yaw = Math.toRadians(yawDegrees);
        return new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
    }

    private static void spawnBeam(
            ServerLevel level,
            Vec3 from,
            Vec3 to,
            DustParticleOptions particle,
            double density,
            double spread) {
        Vec3 diff = to.subtract(from);
        // At least 3 steps; a 10-block beam at density 1.45 gives 15 steps and 16 particles,
        // including both ends.
        int steps = Math.max(3, (int) Math.ceil(diff.length() * density));

        for (int i = 0; i <= steps; i++) {
            double t = i / (double) steps;
            Vec3 p = from.add(diff.scale(t));
            level.sendParticles(particle, true, true, p.x, p.y, p.z, 1, spread, spread, spread, 0.0D);
        }
    }

    /**
     * Upper bound is exclusive.
     */
    private static int randomInt(int min, int maxExclusive) {
        return ThreadLocalRandom.current().nextInt(min, maxExclusive);
    }

    private static final EntityDataAccessor<Integer> SCAN_TICKS = SynchedEntityData.defineId(
            BigDroneEntity.class,
            EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> SCAN_MODE = SynchedEntityData.defineId(
            BigDroneEntity.class,
            EntityDataSerializers.INT);

    /**
     * Stored in hundredths of a block so the length can sync as an integer.
     */
    private static final EntityDataAccessor<Integer> SCAN_LENGTH_X100 = SynchedEntityData.defineId(
            BigDroneEntity.class,
            EntityDataSerializers.INT);

    /**
     * Server-side copies of the scan's full duration, target length and wave phase, used to
     * animate the synced length.
     */
    private int scanVisualTotalTicks;
    private int scanVisualTargetLengthX100;
    private double scanVisualPhaseOffset;

    public boolean isScanning() { return entityData.get(SCAN_TICKS) > 0; }
    public int getScanTicks() { return entityData.get(SCAN_TICKS); }
    public int getScanMode() { return entityData.get(SCAN_MODE); }
    /**
     * Converts the synced hundredths back to blocks.
     */
    public float getScanLength() { return entityData.get(SCAN_LENGTH_X100) / 100.0F; }

    private void spawnIdleScan(ServerLevel level) {
        Vec3 eye = eyePosition();
        Vec3 face = yawVector(getYRot());
        Vec3 below = new Vec3(0.0D, -1.0D, 0.0D);
        // Aims about 30 degrees below the facing direction, up to 9 blocks, stopping at terrain.
        Vec3 direction = face.scale(0.90D).add(below.scale(0.52D)).normalize();
        Vec3 end = eye.add(direction.scale(9.0D));
        Vec3 hit = clipToTerrain(level, eye, end);
        beginScanVisual(1, hit.subtract(eye).length());
    }

    private void spawnTargetScan(ServerLevel level, Player target) {}

    private void beginScanVisual(int mode, double blocks) {
        // A scan already showing is never restarted or extended.
        if (entityData.get(SCAN_TICKS) > 0) {
            return;
        }

        playSound(ModSounds.DRONE_SCAN, 0.74F, (float)
            ThreadLocalRandom.current().nextDouble(0.99D, 1.02D));

        // Idle scans (mode 1) last 34 to 55 ticks, search scans (mode 2) 25 to 39.
        int ticks = mode == 1 ? randomInt(34, 56) : randomInt(25, 40);
        // A 12-block request clamps to 9.5; a scale of 0.95 gives 9.025, stored as 903 with an
        // initial synced length of 108.
        double requestedBlocks = Math.max(2.0D, Math.min(blocks, 9.5D));
        double randomScale = ThreadLocalRandom.current().nextDouble(0.90D, 1.001D);
        double finalBlocks = requestedBlocks * randomScale;

        scanVisualTotalTicks = ticks;
        scanVisualTargetLengthX100 = (int) Math.round(finalBlocks * 100.0D);
        scanVisualPhaseOffset = ThreadLocalRandom.current().nextDouble(0.0D, Math.PI * 2.0D);

        entityData.set(SCAN_MODE, mode);
        entityData.set(SCAN_LENGTH_X100, Math.max(20,
                (int) Math.round(scanVisualTargetLengthX100 * 0.12D)));
        entityData.set(SCAN_TICKS, ticks);
    }

    private void tickScanVisualState() {
        int ticks = entityData.get(SCAN_TICKS);
        if (ticks <= 0) {
            return;
        }

        // Rebuilds missing server fields from the synced values so a scan that is still running
        // finishes its animation.
        if (scanVisualTotalTicks <= 0) {
            scanVisualTotalTicks = ticks;
        }

        if (scanVisualTargetLengthX100 <= 0) {
            scanVisualTargetLengthX100 = Math.max(200, entityData.get(SCAN_LENGTH_X100));
        }

        int total = Math.max(2, scanVisualTotalTicks);
        double elapsed = Math.max(0, total - ticks);
        // With 40 total ticks and 40 remaining, elapsed is 0 and the length starts at 12% of
        // target; the last tick reaches progress 1.
        double lifeProgress = Math.min(1.0D, elapsed / (double) (total - 1));

        double envelope;
        // Grows over the first 24% of the scan, holds, then shrinks over the last 22%.
        if (lifeProgress < 0.24D) {
            envelope = smoothStep01(lifeProgress / 0.24D);
        } else if (lifeProgress > 0.78D) {
            envelope = smoothStep01((1.0D - lifeProgress) / 0.22D);
        } else {
            envelope = 1.0D;
        }

        // Adds a ±1.5% shimmer, phase-shifted per scan.
        double wave = 0.985D + 0.015D * Math.sin(tickCount * 0.20D + scanVisualPhaseOffset);
        double lengthScale = (0.12D + 0.88D * envelope) * wave;
        int lengthX100 = Math.max(20, (int) Math.round(scanVisualTargetLengthX100 * lengthScale));

        entityData.set(SCAN_LENGTH_X100, lengthX100);

        ticks--;
        entityData.set(SCAN_TICKS, ticks);

        // Reaching zero clears mode and length so the scan reads as fully off.
        if (ticks == 0) {
            entityData.set(SCAN_MODE, 0);
            entityData.set(SCAN_LENGTH_X100, 0);
            scanVisualTotalTicks = 0;
            scanVisualTargetLengthX100 = 0;
        }
    }

    /**
     * Returns 3x² − 2x³ on a clamped input; 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    private static double smoothStep01(double value) {
        double clamped = Math.max(0.0D, Math.min(1.0D, value));
        return clamped * clamped * (3.0D - 2.0D * clamped);
    }

    private void spawnSearchScan(ServerLevel level) {
        Vec3 eye = eyePosition();
        // Length runs from the eye toward the last known player position, stopping at terrain.
        Vec3 hit = clipToTerrain(level, eye, searchLastKnown);
        beginScanVisual(2, hit.subtract(eye).length());
    }

    // Bits 8-10 of the mask hold the index + 1 of the most recently destroyed motor.
    private void rememberDestroyedMotorIfNeeded(int motor) {
        // Stores index + 1 so 0 means none: destroying motor 2 writes 3 << 8, which is 0x300.
        if (getMotorState(motor) == 2) {
            int mask = getMotorStateMask();
            mask &= ~(0x700);
            mask |= ((motor + 1) << 8);
            entityData.set(MOTOR_STATE_MASK, mask);
        }
    }

    private void stopScanVisual() {
        // Clears the scan at once, without the fade-out that tickScanVisualState applies.
        entityData.set(SCAN_TICKS, 0);
        entityData.set(SCAN_MODE, 0);
        entityData.set(SCAN_LENGTH_X100, 0);
        scanVisualTotalTicks = 0;
        scanVisualTargetLengthX100 = 0;
        scanVisualPhaseOffset = 0.0D;
    }
}
