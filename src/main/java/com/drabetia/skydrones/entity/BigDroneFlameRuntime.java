/*
 * Fires four-shot flame bursts from a drone at a player. beginBurst stores the target, gun choice
 * and both muzzle points in a Burst for that drone. tick, called each drone tick, fires one shot
 * when the countdown allows and passes it to ProjectileFlightRuntime.launch, stopping after four
 * shots or when the drone or target is no longer alive.
 */
package com.drabetia.skydrones.entity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class BigDroneFlameRuntime {
    /**
     * One burst per drone, keyed weakly by drone, so a burst is dropped once its drone is
     * collected. Starting a new burst for the same drone replaces any burst still in progress.
     */
    private static final Map<PathfinderMob, Burst> ACTIVE = new WeakHashMap<>();

    private BigDroneFlameRuntime() {
    }

    public static void beginBurst(ServerLevel level, PathfinderMob drone, Player target, int selectedGun, Vec3 leftStart, Vec3 rightStart) {
        if (target == null || !target.isAlive()) {
            return;
        }
        ACTIVE.put(drone, new Burst(target, selectedGun, leftStart, rightStart));
    }

    public static void tick(ServerLevel level, PathfinderMob drone) {
        Burst burst = ACTIVE.get(drone);
        if (burst == null) {
            return;
        }
        if (!drone.isAlive() || burst.target == null || !burst.target.isAlive()) {
            ACTIVE.remove(drone);
            return;
        }
        // Post-decrement: a new burst has delay 0, so the first shot fires on the first tick;
        // after delay is set to 2 the next two ticks only count down, giving one shot every third
        // tick.
        if (burst.delay-- > 0) {
            return;
        }

        // Negative selectedGun always uses leftStart and positive uses rightStart; zero alternates
        // on the shot count, so shots 0 and 2 leave from the left and 1 and 3 from the right.
        Vec3 start = burst.selectedGun < 0 ? burst.leftStart : burst.selectedGun > 0 ? burst.rightStart : ((burst.fired & 1) == 0 ? burst.leftStart : burst.rightStart);
        double phase = drone.getId() * 0.731 + burst.fired * 1.977;
        // The aim offset widens per shot: 0.22, 0.245, 0.27, 0.295 blocks around the target
        // horizontally, at eye height with up to 0.12 of vertical wobble.
        double spread = 0.22 + burst.fired * 0.025;
        Vec3 target = new Vec3(
                burst.target.getX() + Math.cos(phase) * spread,
                burst.target.getEyeY() + Math.sin(phase * 1.37) * 0.12,
                burst.target.getZ() + Math.sin(phase) * spread
        );
        BlockHitResult hit = level.clip(new ClipContext(start, target, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, drone));
        // The trail ends where the aim line first meets a block collider, or at the aim point if
        // nothing is in the way.
        Vec3 trailEnd = hit.getLocation();
        ProjectileFlightRuntime.launch(level, drone, burst.target, start, trailEnd, ParticleTypes.SMOKE, ParticleTypes.FLAME, ParticleTypes.FLAME, 2.5F, 1.0D);

        burst.fired++;
        if (burst.fired >= 4) {
            ACTIVE.remove(drone);
        } else {
            burst.delay = 2;
        }
    }

    private static final class Burst {
        final Player target;
        final int selectedGun;
        final Vec3 leftStart;
        final Vec3 rightStart;
        int fired;
        int delay;

        Burst(Player target, int selectedGun, Vec3 leftStart, Vec3 rightStart) {
            this.target = target;
            this.selectedGun = selectedGun;
            this.leftStart = leftStart;
            this.rightStart = rightStart;
        }
    }
}
