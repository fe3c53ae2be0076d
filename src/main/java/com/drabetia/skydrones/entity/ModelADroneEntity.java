/*
 * Runs a ground-hugging hover drone entirely on the server: it finds players, circles them,
 * charges a timed attack and fires a particle laser, while clients see its state only through
 * synced data. Each server tick first advances the scan animation, ambient hum, thruster particles
 * and search countdown. Then lightning rod avoidance can take over the whole tick; otherwise an
 * alerted target is preferred over the nearest detectable player, and the drone searches, wanders
 * idly or fights. attackCooldown, chargeTicks, lockedTargetId and searchTicks are shared across
 * these methods, and abortAttack is the common reset for a charge. Damage from a player raises an
 * alert that spreads to nearby drones.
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
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Gravity is off, so height comes only from steering toward the terrain heightmap plus
 * HOVER_HEIGHT.
 */
public final class ModelADroneEntity extends PathfinderMob {
    private static final double DETECTION_RANGE = 24.0;
    /**
     * Squared so distance checks can skip the square root: 24 blocks gives 576.
     */
    private static final double DETECTION_RANGE_SQR = DETECTION_RANGE * DETECTION_RANGE;
    /**
     * A squared distance, so crouching players are seen only within 4 blocks.
     */
    private static final double SNEAK_EMERGENCY_RANGE_SQR = 16.0;
    private static final double ORBIT_RADIUS = 5.6;
    /**
     * Minimum dot product of the look direction and the direction to the target; 0.1 allows
     * roughly 84 degrees off the look axis.
     */
    private static final double VISION_CONE_COS = 0.1;
    private static final double HOVER_HEIGHT = 0.44;
    /**
     * Each charge length is drawn from 28 to 42 ticks inclusive in beginCharge.
     */
    private static final int MIN_CHARGE_TICKS = 28;
    private static final int MAX_CHARGE_TICKS = 42;
    /**
     * In the last 8 ticks of a charge an aiming beam is drawn, and the lock sound plays when
     * exactly 8 remain.
     */
    private static final int LOCK_TICKS = 8;
    /**
     * Cooldown when a charge ends without firing; abortAttack adds 2 to 13 more ticks on top of
     * it.
     */
    private static final int ABORT_COOLDOWN = 20;
    private static final int SEARCH_ALERT_TICKS = 240;
    /**
     * Used both to inflate the box for alert broadcasts and as the spherical range for tracking an
     * alerted player.
     */
    private static final double SEARCH_ALERT_RADIUS = 36.0;

    /**
     * Particle styles come in layered sets of halo, core and hot, each smaller than the one
     * before.
     */
    private static final DustParticleOptions SCAN_HALO_PARTICLE = new DustParticleOptions(0xD84018, 0.56F);
    private static final DustParticleOptions SCAN_CORE_PARTICLE = new DustParticleOptions(0xFF8A36, 0.34F);
    private static final DustParticleOptions SCAN_HOT_PARTICLE = new DustParticleOptions(0xFFE8C8, 0.14F);
    private static final DustParticleOptions CHARGE_PARTICLE = new DustParticleOptions(0xFFA040, 0.4F);
    private static final DustParticleOptions LASER_HALO_PARTICLE = new DustParticleOptions(0xD94A00, 0.88F);
    private static final DustParticleOptions LASER_CORE_PARTICLE = new DustParticleOptions(0xFF9A1A, 0.5F);
    private static final DustParticleOptions LASER_HOT_PARTICLE = new DustParticleOptions(0xFFF0C8, 0.18F);
    private static final DustParticleOptions JET_HALO_PARTICLE = new DustParticleOptions(0xE06A12, 0.56F);
    private static final DustParticleOptions JET_CORE_PARTICLE = new DustParticleOptions(0xFFB13A, 0.34F);
    private static final DustParticleOptions JET_HOT_PARTICLE = new DustParticleOptions(0xFFF2C8, 0.18F);

    /**
     * Synced to clients; setChargeProgress keeps it in 0..100, and 0 means no charge.
     */
    private static final EntityDataAccessor<Integer> CHARGE_PROGRESS = SynchedEntityData.defineId(ModelADroneEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> COMBAT_ACTIVE = SynchedEntityData.defineId(ModelADroneEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Starts at 44 so a freshly spawned drone waits before its first charge; it counts down only
     * while the target is in view.
     */
    private int attackCooldown = 44;
    private int chargeTicks;
    /**
     * Divisor for charge progress in tickCharge; starting it at MIN_CHARGE_TICKS keeps it from
     * ever being zero.
     */
    private int currentChargeTotal = MIN_CHARGE_TICKS;
    private int lostSightTicks;
    private int wanderTicks;
    private int ambientSoundTicks = randomInt(70, 170);
    /**
     * Entity id of the player being engaged, or -1 when none; a change in id counts as a new
     * target.
     */
    private int lockedTargetId = -1;
    /**
     * Which gun fires: -1 or 1 picks one side, 0 fires both.
     */
    private int selectedGun = 1;
    /**
     * Starts at ZERO, but wanderTicks starts at 0, so the first idle tick replaces it.
     */
    private Vec3 wanderTarget = Vec3.ZERO;
    private BlockPos avoidanceRod;
    /**
     * Random start so drones spread their rod scans across different ticks.
     */
    private int lightningRodScanTicks = randomInt(0, 25);
    /**
     * searchTicks, searchTargetId and searchLastKnown are set together by alertToPlayer and drive
     * the search sweep.
     */
    private int searchTicks;
    private int searchTargetId = -1;
    private Vec3 searchLastKnown = Vec3.ZERO;
    private static final EntityDataAccessor<Integer> SCAN_TICKS = SynchedEntityData.defineId(ModelADroneEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> SCAN_MODE = SynchedEntityData.defineId(ModelADroneEntity.class, EntityDataSerializers.INT);
    /**
     * Scan beam length in hundredths of a block, stored as an int for syncing.
     */
    private static final EntityDataAccessor<Integer> SCAN_LENGTH_X100 = SynchedEntityData.defineId(ModelADroneEntity.class, EntityDataSerializers.INT);
    /**
     * Server-side working values behind the synced scan animation; zero when no scan is running.
     */
    private int scanVisualTotalTicks;
    private int scanVisualTargetLengthX100;
    private double scanVisualPhaseOffset;

    public ModelADroneEntity(EntityType<? extends ModelADroneEntity> type, Level level) {
        super(type, level);
        // tick sets this again every tick as well.
        setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(CHARGE_PROGRESS, 0);
        builder.define(COMBAT_ACTIVE, false);
        builder.define(SCAN_TICKS, 0);
        builder.define(SCAN_MODE, 0);
        builder.define(SCAN_LENGTH_X100, 0);
    }

    public int getChargeProgress() {
        return entityData.get(CHARGE_PROGRESS);
    }

    public boolean isCombatActive() {
        return entityData.get(COMBAT_ACTIVE);
    }

    private void setChargeProgress(int progress) {
        // Clamps the value, so 120 is stored as 100 and -5 as 0.
        entityData.set(CHARGE_PROGRESS, Math.max(0, Math.min(100, progress)));
    }

    private void setCombatActive(boolean active) {
        entityData.set(COMBAT_ACTIVE, active);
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
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // An alert goes out only if damage actually landed and a player caused it.
        boolean hurt = super.hurtServer(level, source, amount);
        if (hurt && source.getEntity() instanceof Player player) {
            broadcastSearchAlert(level, player);
        }
        return hurt;
    }

    public void alertToPlayer(Player player) {
        // Players wearing an iron helmet are ignored by Model A drones
        if (player.getItemBySlot(EquipmentSlot.HEAD).getItem() == Items.IRON_HELMET) return;
        // Refreshes the full search timer and the last known eye position, drops any charge in
        // progress without the disengage sound, and guarantees at least 18 ticks before the next
        // charge.
        if (!player.isAlive() || player.isSpectator()) return;
        searchTicks = SEARCH_ALERT_TICKS;
        searchTargetId = player.getId();
        searchLastKnown = targetEyePosition(player);
        setCombatActive(true);
        if (chargeTicks > 0) abortAttack(false);
        attackCooldown = Math.max(attackCooldown, 18);
    }

    private void broadcastSearchAlert(ServerLevel level, Player player) {
        // The query box is axis-aligned, so its corners reach beyond 36 blocks; it also contains
        // this drone, which therefore alerts itself.
        AABB aabb = getBoundingBox().inflate(SEARCH_ALERT_RADIUS);
        for (SphericalDroneEntity d : level.getEntitiesOfClass(SphericalDroneEntity.class, aabb)) d.alertToPlayer(player);
        for (Model2DroneEntity d : level.getEntitiesOfClass(Model2DroneEntity.class, aabb)) d.alertToPlayer(player);
        for (ModelADroneEntity d : level.getEntitiesOfClass(ModelADroneEntity.class, aabb)) d.alertToPlayer(player);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.FOLLOW_RANGE, DETECTION_RANGE);
    }

    @Override
    public void tick() {
        super.tick();
        // Set again each tick so the drone never starts to fall.
        setNoGravity(true);
        // Clients stop here after the base tick and rely on the synced values.
        if (!(level() instanceof ServerLevel server)) return;
        // Runs before the rod check so scan animations keep advancing while the drone flees.
        tickScanVisualState();
        tickAmbientSound();
        spawnThrusterJet(server);
        // Decremented before target lookup, so findAlertTarget and the search branch see the new
        // value.
        if (searchTicks > 0) searchTicks--;

        // Lightning rod avoidance
        if (handleLightningRodAvoidance(server)) return;

        // The alerted player is preferred and needs no vision-cone check; otherwise the closest
        // player passing all detection rules is used.
        Player target = findAlertTarget(server);
        if (target == null) target = findDetectablePlayer(server);
        if (target == null) {
            if (searchTicks > 0) {
                tickSearchState(server);
                return;
            }
            // Losing the locked target while not searching ends the engagement, with the disengage
            // sound if a charge was active.
            if (lockedTargetId != -1) {
                abortAttack(true);
                lockedTargetId = -1;
            }
            setCombatActive(false);
            idleHoverGround(server);
            // Runs every 16 ticks; beginScanVisual ignores the call while an earlier scan is still
            // playing.
            if (tickCount % 16 == 0) spawnIdleScan(server);
            return;
        }

        setCombatActive(true);
        // A new target is given at least 24 to 41 ticks of cooldown plus an acquire sound.
        if (lockedTargetId != target.getId()) {
            lockedTargetId = target.getId();
            attackCooldown = Math.max(attackCooldown, randomInt(24, 42));
            playSound(ModSounds.DRONE_ACQUIRE, 0.38F, 1.58F);
        }
        faceTarget(target);
        // Seeing a target needs both an unblocked line of sight and the vision cone.
        boolean hasVisual = hasLineOfSight(target) && isWithinVisionCone(target);
        if (!hasVisual) {
            lostSightTicks++;
            // A charge survives up to 6 ticks without sight and is dropped silently on the 7th.
            if (chargeTicks > 0 && lostSightTicks > 6) abortAttack(false);
        } else {
            lostSightTicks = 0;
        }

        // While charging, the drone holds position instead of orbiting, and the normal cooldown
        // logic is skipped.
        if (chargeTicks > 0) {
            stabilizeForCharge(target);
            tickCharge(server, target, hasVisual);
            return;
        }

        orbitTarget(target);
        // Without sight the cooldown grows by 1 per tick, capped at 56, instead of counting down.
        if (!hasVisual) {
            attackCooldown = Math.min(56, attackCooldown + 1);
            if (tickCount % 18 == 0) spawnTargetScan(server, target);
            return;
        }
        if (attackCooldown > 0) {
            attackCooldown--;
            if (tickCount % 20 == 0) spawnTargetScan(server, target);
            return;
        }
        // Once the cooldown reaches zero, each tick has a 36% chance of adding another 20 to 37
        // ticks, which makes charge timing irregular.
        if (ThreadLocalRandom.current().nextDouble() < 0.36) {
            attackCooldown = randomInt(20, 38);
            return;
        }
        beginCharge();
    }

    /**
     * Looks up the stored player id while a search is active. A dead or spectating player ends the
     * search at once. Otherwise the player is returned only within SEARCH_ALERT_RADIUS, detectable
     * and in line of sight, and the last known position is refreshed; if not, the drone keeps
     * searching the old spot.
     */
    private Player findAlertTarget(ServerLevel level) {
        if (searchTicks <= 0 || searchTargetId < 0) return null;
        for (Player p : level.players()) {
            if (p.getId() != searchTargetId) continue;
            if (!p.isAlive() || p.isSpectator()) { searchTicks = 0; searchTargetId = -1; return null; }
            double dx = p.getX()-getX(), dy = p.getY()-getY(), dz = p.getZ()-getZ();
            if ((dx*dx+dy*dy+dz*dz) <= SEARCH_ALERT_RADIUS*SEARCH_ALERT_RADIUS && isDetectable(p) && hasLineOfSight(p)) {
                searchLastKnown = targetEyePosition(p);
                return p;
            }
            return null;
        }
        return null;
    }

    /**
     * Circles the last known position 2.6 blocks out at hover height while looking toward that
     * point, and starts a scan every fourth tick.
     */
    private void tickSearchState(ServerLevel level) {
        setCombatActive(true);
        // Drops any lock held from combat, so regaining the player later counts as a new
        // acquisition.
        if (lockedTargetId != -1) { lockedTargetId = -1; if (chargeTicks > 0) abortAttack(false); }
        // Advances 0.11 radians per tick, about 57 ticks per circle; the id term puts different
        // drones at different points on the circle.
        double sweepAngle = tickCount * 0.11 + getId() * 0.39;
        double sweepRadius = 2.6;
        double sx = searchLastKnown.x + Math.cos(sweepAngle) * sweepRadius;
        double sz = searchLastKnown.z + Math.sin(sweepAngle) * sweepRadius;
        steerToward(new Vec3(sx, desiredHoverY(sx, sz), sz), 0.024, 0.2);
        faceSearchPoint(searchLastKnown);
        if ((tickCount & 3) == 0) spawnSearchScan(level);
        if (searchTicks <= 0) { searchTargetId = -1; setCombatActive(false); }
    }

    private void faceSearchPoint(Vec3 point) {
        // Yaw uses the Minecraft convention that 0 faces +Z, matching yawVector; pitch is negated
        // because negative pitch looks up.
        double dx = point.x - getX(), dy = point.y - (getY() + 0.58), dz = point.z - getZ();
        double h = Math.sqrt(dx*dx+dz*dz);
        setYRot((float)(Math.atan2(dz, dx)*180.0/Math.PI)-90f);
        setXRot((float)-(Math.atan2(dy, h)*180.0/Math.PI));
    }

    private Player findDetectablePlayer(ServerLevel level) {
        Player closest = null;
        // Starts just above the range limit so any player within range can become the closest.
        double bestDistance = DETECTION_RANGE_SQR + 0.001;
        for (Player player : level.players()) {
            if (!isDetectable(player)) continue;
            double dx = player.getX() - getX(), dy = player.getY() - getY(), dz = player.getZ() - getZ();
            double d = dx*dx + dy*dy + dz*dz;
            if (d > DETECTION_RANGE_SQR || !hasLineOfSight(player) || !isWithinVisionCone(player)) continue;
            // A crouching player is passed over unless within SNEAK_EMERGENCY_RANGE_SQR, 4 blocks.
            if (player.isCrouching() && d > SNEAK_EMERGENCY_RANGE_SQR) continue;
            if (d < bestDistance) { bestDistance = d; closest = player; }
        }
        return closest;
    }

    private boolean isWithinVisionCone(Player player) {
        // Measured from the drone's own eyePosition, not the entity's built-in eye height.
        Vec3 toTarget = targetEyePosition(player).subtract(eyePosition());
        // A near-zero vector cannot be normalized, so a target at the eye itself counts as seen.
        if (toTarget.lengthSqr() < 0.0001) return true;
        return getLookAngle().normalize().dot(toTarget.normalize()) >= VISION_CONE_COS;
    }

    private boolean isDetectable(Player player) {
        // Iron helmet: Model A drones cannot detect you
        if (player.getItemBySlot(EquipmentSlot.HEAD).getItem() == Items.IRON_HELMET) return false;
        // Dead players and spectators are ignored
        if (!player.isAlive() || player.isSpectator()) return false;
        // Holding an iron block in either hand hides the player
        if (player.getMainHandItem().getItem() == Items.IRON_BLOCK) return false;
        if (player.getOffhandItem().getItem() == Items.IRON_BLOCK) return false;
        // Player is hiding among tall grass
        return !isHiddenByTallVegetation(player);
    }

    /**
     * Checks the block at the player's feet and the blocks just above and below it.
     */
    private boolean isHiddenByTallVegetation(Player player) {
        BlockPos p = player.blockPosition();
        return isTallCover(level().getBlockState(p).getBlock())
                || isTallCover(level().getBlockState(p.above()).getBlock())
                || isTallCover(level().getBlockState(p.below()).getBlock());
    }

    private static boolean isTallCover(Block b) {
        return b == Blocks.TALL_GRASS || b == Blocks.LARGE_FERN || b == Blocks.TALL_DRY_GRASS;
    }

    private void beginCharge() {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        // The upper bound of nextInt is exclusive, so the +1 lets 42 be drawn.
        currentChargeTotal = r.nextInt(MIN_CHARGE_TICKS, MAX_CHARGE_TICKS + 1);
        chargeTicks = currentChargeTotal;
        double roll = r.nextDouble();
        // Under 0.10 picks both guns (10%), under 0.55 picks side -1 (45%), else side 1 (45%).
        selectedGun = roll < 0.10 ? 0 : roll < 0.55 ? -1 : 1;
        // Set to 1, not 0, so clients see a charge straight away.
        setChargeProgress(1);
        playSound(ModSounds.DRONE_CHARGE, 0.6F, (float) r.nextDouble(0.7, 0.82));
    }

    /**
     * Ends the charge early, with sound, if the target becomes undetectable or leaves
     * DETECTION_RANGE, and silently after more than 6 ticks without sight; otherwise it advances
     * progress and fires when the count reaches zero.
     */
    private void tickCharge(ServerLevel level, Player target, boolean hasVisual) {
        if (!isDetectable(target)) {
            abortAttack(true);
            return;
        }
        double dx = target.getX() - getX(), dy = target.getY() - getY(), dz = target.getZ() - getZ();
        if (dx*dx+dy*dy+dz*dz > DETECTION_RANGE_SQR) { abortAttack(true); return; }
        if (!hasVisual && lostSightTicks > 6) { abortAttack(false); return; }
        // Progress is the elapsed share of the charge: with total 40 and 30 ticks left it is 25;
        // the first tick gives 0, raised to 1.
        int progress = Math.max(1, Math.min(100, (int)Math.round(((double)(currentChargeTotal - chargeTicks) / currentChargeTotal) * 100.0)));
        setChargeProgress(progress);
        spawnChargeParticles(level, progress / 100.0);
        if (chargeTicks <= LOCK_TICKS && hasVisual) {
            if ((chargeTicks & 1) == 0) {
                // When both guns are selected, the aiming beam comes from side 1 only.
                Vec3 chin = gunMuzzlePosition(selectedGun == 0 ? 1 : selectedGun);
                spawnGlowBeam(level, chin, targetEyePosition(target), true);
            }
            if (chargeTicks == LOCK_TICKS)
                playSound(ModSounds.DRONE_LOCK, 0.4F, 0.9F);
        }
        // Decrement comes after the lock check, so the beam frames use the same count as the sound
        // check.
        chargeTicks--;
        if (chargeTicks > 0) return;
        // Sight can be missing here for up to 6 ticks without an abort, and the shot is then
        // skipped for the short ABORT_COOLDOWN.
        if (!hasVisual || !isDetectable(target)) {
            attackCooldown = ABORT_COOLDOWN;
        } else {
            fireLaser(level, target);
            attackCooldown = choosePostFireCooldown();
        }
        setChargeProgress(0);
    }

    private int choosePostFireCooldown() {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        // 52 to 94 ticks, plus 24 to 49 more with 24% chance, giving 52 to 143 in all.
        int cd = r.nextInt(52, 95);
        if (r.nextDouble() < 0.24) cd += r.nextInt(24, 50);
        return cd;
    }

    private void abortAttack(boolean playSound) {
        // Records whether a charge was running before the reset, so the disengage sound never
        // plays for an idle drone.
        boolean active = chargeTicks > 0 || getChargeProgress() > 0;
        chargeTicks = 0;
        setChargeProgress(0);
        // randomInt excludes its upper bound, so this is 22 to 33 ticks.
        attackCooldown = ABORT_COOLDOWN + randomInt(2, 14);
        lostSightTicks = 0;
        if (playSound && active)
            playSound(ModSounds.DRONE_DISENGAGE, 0.28F, 1.54F);
    }

    /**
     * Returns true when avoidance owns this tick: it rescans for a rod on a timer, drops the
     * cached rod once that block is no longer a rod, and, while inside the start radius, cancels
     * combat and flees.
     */
    private boolean handleLightningRodAvoidance(ServerLevel level) {
        if (--lightningRodScanTicks <= 0) {
            avoidanceRod = LightningRodAvoidance.findNearbyRod(level, blockPosition(), LightningRodAvoidance.SEARCH_RADIUS);
            lightningRodScanTicks = LightningRodAvoidance.RESCAN_TICKS;
        }
        if (avoidanceRod == null) return false;
        if (!LightningRodAvoidance.isLightningRod(level, avoidanceRod)) {
            avoidanceRod = null;
            // Zero forces a new scan on the next tick.
            lightningRodScanTicks = 0;
            return false;
        }
        // Block centre; only horizontal distance matters here.
        double rodX = avoidanceRod.getX() + 0.5, rodZ = avoidanceRod.getZ() + 0.5;
        double dx = getX() - rodX, dz = getZ() - rodZ;
        double distSqr = dx * dx + dz * dz;
        if (distSqr > LightningRodAvoidance.AVOIDANCE_START_RADIUS * LightningRodAvoidance.AVOIDANCE_START_RADIUS) return false;

        if (chargeTicks > 0 || lockedTargetId != -1) {
            abortAttack(false);
            lockedTargetId = -1;
        }
        setCombatActive(false);

        Vec3 away = new Vec3(dx, 0, dz);
        // A drone directly above the rod centre cannot derive a direction, so it uses one that
        // rotates with id and time.
        Vec3 awayDir = away.lengthSqr() < 0.0001
                ? new Vec3(Math.cos(getId() * 0.61 + tickCount * 0.08), 0, Math.sin(getId() * 0.61 + tickCount * 0.08))
                : away.normalize();

        // The flee point is re-aimed 9 blocks from the current position every tick, so the drone
        // keeps moving outward.
        double fleeDest = 9.0;
        double fx = getX() + awayDir.x * fleeDest;
        double fz = getZ() + awayDir.z * fleeDest;
        double fy = desiredHoverY(fx, fz);
        // Flees faster once inside the protection radius.
        double speed = distSqr <= LightningRodAvoidance.PROTECTION_RADIUS * LightningRodAvoidance.PROTECTION_RADIUS ? 0.072 : 0.052;
        steerToward(new Vec3(fx, fy, fz), speed, 0.28);
        facePatrolDirection(getDeltaMovement());
        return true;
    }

    private void faceTarget(Player target) {
        // 1.45 is close to the 1.48 height used by eyePosition.
        double dx = target.getX()-getX(), dy = target.getEyeY()-(getY()+1.45), dz = target.getZ()-getZ();
        double h = Math.sqrt(dx*dx+dz*dz);
        setYRot((float)(Math.atan2(dz, dx)*180.0/Math.PI)-90f);
        setXRot((float)-(Math.atan2(dy, h)*180.0/Math.PI));
    }

    private void facePatrolDirection(Vec3 vel) {
        // Turns 22% of the wrapped angle difference toward the heading each tick; it skips turning
        // below about 0.028 blocks per tick horizontal speed, where the heading is unstable.
        if (vel.horizontalDistanceSqr()>0.0008)
            setYRot(getYRot()+com.drabetia.skydrones.Math.wrapDegrees((float)(Math.atan2(vel.z,vel.x)*180.0/Math.PI)-90f-getYRot())*0.22f);
        setXRot(2f);
    }

    /**
     * The angle grows 0.042 radians per tick, about 150 ticks per lap; the radius swings 4.75 to
     * 6.45 blocks and height bobs by up to 0.1.
     */
    private void orbitTarget(Player target) {
        double angle = tickCount * 0.042 + getId() * 0.61;
        double orbit = ORBIT_RADIUS + Math.sin(tickCount * 0.018 + getId()) * 0.85;
        double x = target.getX() + Math.cos(angle) * orbit;
        double z = target.getZ() + Math.sin(angle) * orbit;
        steerToward(new Vec3(x, desiredHoverY(x, z) + Math.sin(angle * 0.55) * 0.1, z), 0.030, 0.25);
    }

    /**
     * Damps velocity to 74% per tick, nudges 0.010 toward a point 0.10 above hover height only
     * when farther than 0.2 blocks, and caps speed at 0.07.
     */
    private void stabilizeForCharge(Player target) {
        double x = getX(), z = getZ(), y = desiredHoverY(x, z) + 0.10;
        Vec3 delta = new Vec3(x, y, z).subtract(position());
        Vec3 v = getDeltaMovement().scale(0.74);
        if (delta.lengthSqr() > 0.04) v = v.add(delta.normalize().scale(0.010));
        if (v.lengthSqr() > 0.07 * 0.07) v = v.normalize().scale(0.07);
        setDeltaMovement(v);
    }

    private void idleHoverGround(ServerLevel level) {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        // A new point is chosen when the timer runs out or the drone comes within 1.5 blocks; it
        // lies up to 8 blocks away on each axis, with 65 to 144 ticks to reach it.
        if (--wanderTicks <= 0 || position().distanceToSqr(wanderTarget) < 1.5*1.5) {
            double x = getX() + r.nextDouble(-8, 8);
            double z = getZ() + r.nextDouble(-8, 8);
            wanderTarget = new Vec3(x, desiredHoverY(x, z), z);
            wanderTicks = r.nextInt(65, 145);
        }
        // Height is recomputed each tick so the target follows terrain changes under it.
        wanderTarget = new Vec3(wanderTarget.x, desiredHoverY(wanderTarget.x, wanderTarget.z), wanderTarget.z);
        steerToward(wanderTarget, 0.018, 0.18);
        facePatrolDirection(getDeltaMovement());
    }

    private double desiredHoverY(double x, double z) {
        // floor, not a cast, so negative coordinates pick the right column: -0.5 becomes -1, not
        // 0.
        int bx = (int)Math.floor(x), bz = (int)Math.floor(z);
        return level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz) + HOVER_HEIGHT;
    }

    /**
     * Keeps 90% of current velocity, adds accel toward the point unless within 0.1 blocks, then
     * clamps the speed; for example 0.30 with maxSpeed 0.25 is scaled down to 0.25.
     */
    private void steerToward(Vec3 pos, double accel, double maxSpeed) {
        Vec3 delta = pos.subtract(position()), v = getDeltaMovement().scale(0.90);
        if (delta.lengthSqr() > 0.01) v = v.add(delta.normalize().scale(accel));
        if (v.lengthSqr() > maxSpeed * maxSpeed) v = v.normalize().scale(maxSpeed);
        setDeltaMovement(v);
    }

    private void fireLaser(ServerLevel level, Player target) {
        Vec3 targetPoint = targetEyePosition(target);
        // Side -1 fires for -1 or 0 and side 1 for 1 or 0, so choice 0 draws two beams.
        if (selectedGun <= 0) spawnGlowBeam(level, gunMuzzlePosition(-1), targetPoint, false);
        if (selectedGun >= 0) spawnGlowBeam(level, gunMuzzlePosition(1), targetPoint, false);
        spawnImpactBurst(level, targetPoint);
        playSound(ModSounds.DRONE_FIRE, 0.82F, (float) ThreadLocalRandom.current().nextDouble(0.66, 0.78));
        // Damage is applied once per shot, whichever guns fired.
        target.hurtServer(level, damageSources().mobAttack(this), 4.0F);
    }

    private void spawnChargeParticles(ServerLevel level, double progress) {
        if (selectedGun <= 0)
            spawnGunChargeParticles(level, gunMuzzlePosition(-1), progress, 0);
        if (selectedGun >= 0)
            spawnGunChargeParticles(level, gunMuzzlePosition(1), progress, Math.PI);
        if (progress > 0.7 && (tickCount & 1) == 0) {
            Vec3 eye = eyePosition();
            level.sendParticles(LASER_CORE_PARTICLE, true, true, eye.x, eye.y, eye.z, 1, 0.02, 0.02, 0.02, 0);
        }
    }

    private void spawnGunChargeParticles(ServerLevel level, Vec3 muzzle, double progress, double phaseOffset) {
        // The swirl radius shrinks from 0.63 at progress 0 to 0.05 at full charge, so particles
        // close in on the muzzle.
        double scale = 0.58 * (1.0 - progress) + 0.05;
        double phase = tickCount * 0.72 + phaseOffset;
        int count = progress > 0.72 ? 3 : 2;
        for (int i = 0; i < count; i++) {
            double angle = phase + Math.PI * 2.0 * i / count;
            Vec3 p = muzzle.add(Math.cos(angle) * scale, Math.sin(angle * 1.45) * scale * 0.38, Math.sin(angle) * scale);
            level.sendParticles(CHARGE_PARTICLE, true, true, p.x, p.y, p.z, 1, 0, 0, 0, 0);
        }
    }

    private void spawnImpactBurst(ServerLevel level, Vec3 point) {
        level.sendParticles(LASER_HALO_PARTICLE, true, true, point.x, point.y, point.z, 3, 0.08, 0.08, 0.08, 0.004);
        level.sendParticles(LASER_CORE_PARTICLE, true, true, point.x, point.y, point.z, 2, 0.035, 0.035, 0.035, 0.002);
        level.sendParticles(LASER_HOT_PARTICLE, true, true, point.x, point.y, point.z, 1, 0.015, 0.015, 0.015, 0);
    }

    private Vec3 clipToTerrain(ServerLevel level, Vec3 start, Vec3 end) {
        // Stops at block collision shapes and ignores fluids; if nothing is hit, the end point
        // itself is returned.
        return level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getLocation();
    }

    private void spawnGlowBeam(ServerLevel level, Vec3 start, Vec3 end, boolean charging) {
        // A charging beam uses fewer particles per block; a firing beam adds a hot core and
        // flashes at both ends.
        spawnBeam(level, start, end, LASER_HALO_PARTICLE, charging ? 1.2 : 2.9, 0.006);
        spawnBeam(level, start, end, LASER_CORE_PARTICLE, charging ? 2.0 : 6.2, 0);
        if (!charging) {
            spawnBeam(level, start, end, LASER_HOT_PARTICLE, 3.6, 0);
            level.sendParticles(LASER_HALO_PARTICLE, true, true, start.x, start.y, start.z, 2, 0.05, 0.05, 0.05, 0);
            level.sendParticles(LASER_CORE_PARTICLE, true, true, end.x, end.y, end.z, 2, 0.03, 0.03, 0.03, 0);
        }
    }

    /**
     * Draws a jet downward from just above the drone's base, with length capped by the gap to the
     * ground.
     */
    private void spawnThrusterJet(ServerLevel level) {
        int groundY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(getX()), (int) Math.floor(getZ()));
        double upperY = getY() + 0.08;
        double floorY = groundY + 0.04;
        double maxJetLength = Math.max(0.10, upperY - floorY);
        double horizontalSpeed = Math.sqrt(
                getDeltaMovement().x * getDeltaMovement().x + getDeltaMovement().z * getDeltaMovement().z);
        double combatBoost = isCombatActive() ? 0.18 : 0.0;
        double chargeProgress = getChargeProgress() / 100.0;
        // Idle and still: intensity 0.34 gives length 0.32 and 4 segments; idle combat at 0.52
        // gives 0.38 and 5; full intensity 1.0 gives 0.54 and 6.
        double intensity = Math.min(1.0, 0.34 + horizontalSpeed * 2.4 + combatBoost + chargeProgress * 0.22);
        double jetLength = Math.min(maxJetLength, 0.20 + intensity * 0.34);
        int segments = 3 + (int) Math.round(intensity * 3.0);
        for (int i = 0; i < segments; i++) {
            double t = segments <= 1 ? 0.0 : i / (double) (segments - 1);
            double y = upperY - jetLength * t;
            double halo = 0.020 + t * 0.018;
            level.sendParticles(JET_HALO_PARTICLE, true, true, getX(), y, getZ(), 1, halo, 0.008, halo, 0);
            // Core particles go on even segments only, and on every segment once charge passes
            // 55%.
            if ((i & 1) == 0 || chargeProgress > 0.55)
                level.sendParticles(JET_CORE_PARTICLE, true, true, getX(), y + 0.012, getZ(),
                        1, halo * 0.45, 0.004, halo * 0.45, 0);
        }
        level.sendParticles(JET_HOT_PARTICLE, true, true, getX(), upperY - 0.015, getZ(), 1, 0.018, 0.004, 0.018, 0);
        // Flame at the jet tip every other tick, kept from dipping below floorY; smoke near the
        // ground every fifth tick.
        if ((tickCount & 1) == 0) level.sendParticles(ParticleCompat.THRUSTER_FLAME, true, true, getX(),
                Math.max(floorY, upperY - jetLength), getZ(), 1, 0.035, 0.008, 0.035, 0.006);
        if (tickCount % 5 == 0) level.sendParticles(ParticleCompat.THRUSTER_SMOKE, true, true, getX(), floorY + 0.02, getZ(),
                1, 0.10, 0.018, 0.10, 0.010);
    }

    private void tickAmbientSound() {
        // Plays the hum when the countdown runs out, then waits 130 to 300 ticks.
        if (--ambientSoundTicks > 0) return;
        ThreadLocalRandom r = ThreadLocalRandom.current();
        playSound(ModSounds.DRONE_GROUND_HUM, 0.28F, (float) r.nextDouble(0.94, 1.06));
        ambientSoundTicks = r.nextInt(130, 301);
    }

    private Vec3 eyePosition() {
        Vec3 forward = yawVector(getYRot());
        // 0.40 ahead along yaw and 1.48 up; pitch does not move it.
        return new Vec3(getX() + forward.x * 0.40, getY() + 1.48, getZ() + forward.z * 0.40);
    }

    private Vec3 gunMuzzlePosition(int side) {
        Vec3 forward = yawVector(getYRot());
        // Horizontal vector perpendicular to forward; side's sign chooses which way along it the
        // muzzle sits.
        Vec3 right = new Vec3(forward.z, 0, -forward.x);
        double chargePulse = getChargeProgress() / 100.0 * 0.06;
        double combatBulge = isCombatActive() ? 0.05 : 0;
        double forwardDistance = 0.78;
        // Guns spread during combat and charge: at full charge in combat the offset is
        // 0.82+0.05+0.06 = 0.93.
        double sideDistance = side * (0.82 + combatBulge + chargePulse);
        return position().add(0, 1.03, 0).add(forward.scale(forwardDistance)).add(right.scale(sideDistance));
    }

    private static Vec3 targetEyePosition(Player target) {
        return new Vec3(target.getX(), target.getEyeY(), target.getZ());
    }

    private static Vec3 yawVector(float yaw) {
        double rad = Math.toRadians(yaw);
        // Yaw 0 gives +Z and yaw 90 gives -X, as Minecraft yaw does.
        return new Vec3(-Math.sin(rad), 0, Math.cos(rad));
    }

    private static void spawnBeam(ServerLevel level, Vec3 start, Vec3 end, DustParticleOptions particle, double density, double spread) {
        Vec3 diff = end.subtract(start);
        // At least 3 steps, and the inclusive loop adds one more point: a 10-block beam at density
        // 6.2 gives 62 steps and 63 particles.
        int steps = Math.max(3, (int)Math.ceil(diff.length() * density));
        for (int i = 0; i <= steps; i++) {
            Vec3 p = start.add(diff.scale(i / (double)steps));
            level.sendParticles(particle, true, true, p.x, p.y, p.z, 1, spread, spread, spread, 0);
        }
    }

    private static int randomInt(int min, int max) {
        // Upper bound exclusive: randomInt(70, 170) yields 70 to 169.
        return ThreadLocalRandom.current().nextInt(min, max);
    }

    /**
     * These getters read synced values, so they give the same answer on client and server.
     */
    public boolean isScanning() { return entityData.get(SCAN_TICKS) > 0; }
    public int getScanTicks() { return entityData.get(SCAN_TICKS); }
    public int getScanMode() { return entityData.get(SCAN_MODE); }
    /**
     * Converts hundredths back to blocks, for example 250 to 2.5.
     */
    public float getScanLength() { return entityData.get(SCAN_LENGTH_X100) / 100.0F; }

    private void spawnIdleScan(ServerLevel level) {
        Vec3 start = eyePosition();
        Vec3 forward = yawVector(getYRot());
        Vec3 down = new Vec3(0, -1, 0);
        // Points mostly forward and tilted about 15 degrees down; the ray runs 8 blocks and stops
        // at terrain.
        Vec3 dir = forward.scale(0.94).add(down.scale(0.25)).normalize();
        Vec3 end = clipToTerrain(level, start, start.add(dir.scale(8.0)));
        beginScanVisual(1, end.subtract(start).length());
    }

    private void spawnTargetScan(ServerLevel level, Player target) {
        Vec3 start = eyePosition();
        Vec3 end = clipToTerrain(level, start, targetEyePosition(target));
        beginScanVisual(2, end.subtract(start).length());
    }

    /**
     * Ignored while a scan is running. Idle scans last 26 to 44 ticks, other modes 20 to 33.
     * Length is clamped to 2..9.5 blocks and then scaled by 90% to about 100%. The synced length
     * starts at 12% of the target, at least 0.2 blocks: a 5-block target starts at 60.
     */
    private void beginScanVisual(int mode, double lengthBlocks) {
        if (entityData.get(SCAN_TICKS) > 0) return;
        int duration = mode == 1 ? randomInt(26, 45) : randomInt(20, 34);
        double clippedLength = Math.max(2.0, Math.min(lengthBlocks, 9.5));
        double measuredLength = clippedLength * ThreadLocalRandom.current().nextDouble(0.90, 1.001);
        scanVisualTotalTicks = duration;
        scanVisualTargetLengthX100 = (int) Math.round(measuredLength * 100.0);
        scanVisualPhaseOffset = ThreadLocalRandom.current().nextDouble(0.0, Math.PI * 2.0);
        entityData.set(SCAN_MODE, mode);
        entityData.set(SCAN_LENGTH_X100, Math.max(20, (int) Math.round(scanVisualTargetLengthX100 * 0.12)));
        entityData.set(SCAN_TICKS, duration);
    }

    private void tickScanVisualState() {
        int scanTicks = entityData.get(SCAN_TICKS);
        if (scanTicks <= 0) return;
        // If the local fields are unset while a synced scan is running, they are rebuilt from the
        // synced values.
        if (scanVisualTotalTicks <= 0) scanVisualTotalTicks = scanTicks;
        if (scanVisualTargetLengthX100 <= 0) scanVisualTargetLengthX100 = Math.max(200, entityData.get(SCAN_LENGTH_X100));

        // A total of at least 2 keeps the divisor total-1 from reaching zero.
        int total = Math.max(2, scanVisualTotalTicks);
        int elapsed = Math.max(0, total - scanTicks);
        double phase = Math.min(1.0, elapsed / (double)(total - 1));
        double lengthEnvelope;
        // Length grows over the first 24% of the scan, holds at full, and shrinks over the last
        // 22%. With total 30 the first tick has phase 0 and the last has phase 1, both giving
        // envelope 0.
        if (phase < 0.24) lengthEnvelope = smoothStep01(phase / 0.24);
        else if (phase > 0.78) lengthEnvelope = smoothStep01((1.0 - phase) / 0.22);
        else lengthEnvelope = 1.0;

        // The envelope never goes below 12% of the target, and the wobble varies it by only 1.5%.
        double animatedEnvelope = 0.12 + 0.88 * lengthEnvelope;
        double wobble = 0.985 + 0.015 * Math.sin(tickCount * 0.2 + scanVisualPhaseOffset);
        int animatedLength = Math.max(20, (int) Math.round(scanVisualTargetLengthX100 * (animatedEnvelope * wobble)));
        entityData.set(SCAN_LENGTH_X100, animatedLength);

        scanTicks--;
        entityData.set(SCAN_TICKS, scanTicks);
        // On the final tick all scan state returns to zero, so isScanning turns false and a new
        // scan can start.
        if (scanTicks == 0) {
            entityData.set(SCAN_MODE, 0);
            entityData.set(SCAN_LENGTH_X100, 0);
            scanVisualTotalTicks = 0;
            scanVisualTargetLengthX100 = 0;
        }
    }

    private static double smoothStep01(double t) {
        double clamped = Math.max(0.0, Math.min(1.0, t));
        // Cubic smoothstep 3t²−2t³: 0 stays 0, 0.5 stays 0.5, 1 stays 1, with a flat slope at both
        // ends.
        return clamped * clamped * (3.0 - 2.0 * clamped);
    }

    /**
     * Aims the scan at the last known position and stops it at any terrain in the way.
     */
    private void spawnSearchScan(ServerLevel level) {
        Vec3 start = eyePosition();
        Vec3 end = clipToTerrain(level, start, searchLastKnown);
        beginScanVisual(2, end.subtract(start).length());
    }
}
