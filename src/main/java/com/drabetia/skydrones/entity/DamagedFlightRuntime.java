/*
 * Models how a drone drifts and crashes as its four motors are destroyed, using a motor mask with
 * two bits per motor where the value 2 marks a destroyed motor. tick keeps a CrashState per drone
 * in a weak map. Each tick it detects newly lost motors and adds a one-off velocity kick, emits
 * smoke from destroyed motors, counts down the loss reaction and plays one explosion when a fully
 * dead drone lands. flightImpulse reads the same state to return a per-tick push toward the lost
 * motors, with extra fading wobble while a reaction runs.
 */
package com.drabetia.skydrones.entity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public final class DamagedFlightRuntime {
    private static final Map<PathfinderMob, CrashState> CRASH_STATE = new WeakHashMap<>();

    private DamagedFlightRuntime() {
    }

    public static Vec3 flightImpulse(PathfinderMob drone, int motorMask, int ticks, boolean bigDrone, boolean newSmallFrame) {
        int alive = aliveCount(motorMask);
        // No push while all motors work or once none do; a fully dead drone only gets the landing
        // explosion in tick.
        if (alive >= 4 || alive == 0) {
            return Vec3.ZERO;
        }

        double rollDrive = 0.0D;
        double pitchDrive = 0.0D;
        for (int i = 0; i < 4; i++) {
            int state = (motorMask >> (i * 2)) & 3;
            // Destroyed motors (state 2) count with full weight and state-1 motors with a smaller
            // one; states 0 and 3 add nothing, so drive points toward the corners that lost
            // thrust.
            double weight = state == 2 ? 1.0D : (state == 1 ? (newSmallFrame ? 0.24D : 0.28D) : 0.0D);
            if (weight <= 0.0D) {
                continue;
            }
            // Motors 0 and 2 lie on the negative side of the right vector, and motors 0 and 1 on
            // the forward side. Example: with only motor 0 destroyed, rollDrive is -1 and
            // pitchDrive is +1, a diagonal toward that corner.
            rollDrive += (i == 0 || i == 2 ? -1.0D : 1.0D) * weight;
            pitchDrive += (i == 0 || i == 1 ? 1.0D : -1.0D) * weight;
        }

        double yaw = Math.toRadians(drone.getYRot());
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
        Vec3 right = new Vec3(Math.cos(yaw), 0.0D, Math.sin(yaw));
        Vec3 drive = right.scale(rollDrive).add(forward.scale(pitchDrive));
        // Push strength grows as fewer motors remain. On the older frame it is 0.0052 with one
        // motor destroyed and 0.0182 with three destroyed; with two left, big drones get a weaker
        // value than small ones.
        double lift = alive == 3
                ? (newSmallFrame ? 0.0046D : 0.0052D)
                : (alive == 2 ? (bigDrone ? (newSmallFrame ? 0.0062D : 0.0068D) : (newSmallFrame ? 0.0108D : 0.0118D)) : (newSmallFrame ? 0.0165D : 0.0182D));
        double seed = ticks + drone.getId() * 3.0D;
        double wave = seed * (newSmallFrame ? 0.205D : 0.225D);
        Vec3 impulse = Vec3.ZERO;
        // Opposite losses cancel; for example, motors 0 and 3 give roll and pitch of 0. The
        // direction is then not normalized, which avoids dividing by a near-zero length.
        if (drive.lengthSqr() > 0.00001D) {
            Vec3 direction = drive.normalize();
            Vec3 crossWind = new Vec3(-direction.z, 0.0D, direction.x);
            double thrustPulse = 0.76D + Math.sin(wave * 0.73D) * 0.24D;
            double crossSurge = Math.cos(wave) * lift;
            impulse = direction.scale(lift * thrustPulse).add(crossWind.scale(crossSurge * (alive == 1 ? 0.55D : 0.38D)));
        } else if (alive == 2 && bigDrone) {
            boolean leftSideLost = ((motorMask & 3) == 2) || (((motorMask >> 6) & 3) == 2);
            Vec3 axis = leftSideLost ? forward : right;
            impulse = axis.scale(Math.sin(wave) * lift * 0.72D);
        }

        // Only positive half-waves of the sine add lift, so this term never pushes the drone down.
        double altitudeCompensation = Math.max(0.0D, Math.sin(wave * 0.83D)) * (alive == 3 ? 0.0026D : (alive == 2 ? (bigDrone ? 0.0030D : 0.0022D) : 0.0044D));
        impulse = impulse.add(0.0D, altitudeCompensation, 0.0D);

        CrashState state = CRASH_STATE.get(drone);
        // While a loss reaction counts down, this adds a wobble toward the lost motor's corner
        // that fades with the square of the remaining fraction; with half the ticks left it runs
        // at a quarter strength.
        if (state != null && state.reactionTicks > 0 && state.reactionMotor >= 0) {
            double decay = (double) state.reactionTicks / Math.max(1, state.reactionTotalTicks);
            double smooth = decay * decay;
            double initialYaw = Math.toRadians(drone.getYRot());
            Vec3 initialForward = new Vec3(-Math.sin(initialYaw), 0.0D, Math.cos(initialYaw));
            Vec3 initialRight = new Vec3(Math.cos(initialYaw), 0.0D, Math.sin(initialYaw));
            double initialRoll = state.reactionMotor == 0 || state.reactionMotor == 2 ? -1.0D : 1.0D;
            double initialPitch = state.reactionMotor == 0 || state.reactionMotor == 1 ? 1.0D : -1.0D;
            Vec3 initialDrive = initialRight.scale(initialRoll).add(initialForward.scale(initialPitch)).normalize();
            Vec3 cross = new Vec3(-initialDrive.z, 0.0D, initialDrive.x);
            double reactionAge = state.reactionTotalTicks - state.reactionTicks;
            double seedWave = state.reactionPhase + reactionAge * (newSmallFrame ? 0.57D : 0.63D);
            double pitchPulse = Math.sin(seedWave);
            double rollPulse = Math.cos(state.reactionPhase * 0.73D + reactionAge * (newSmallFrame ? 0.41D : 0.47D));
            double kick = (newSmallFrame ? 0.0068D : 0.0082D) * smooth;
            double sway = (newSmallFrame ? 0.0051D : 0.0061D) * smooth;
            // Before smoothing this ranges from -0.0050 to +0.0026, so on average it pulls the
            // drone down.
            double altitudeReaction = (Math.sin(state.reactionPhase + reactionAge * 0.52D) * 0.0038D - 0.0012D) * smooth;
            impulse = impulse
                    .add(initialDrive.scale(kick * (0.70D + pitchPulse * 0.30D)))
                    .add(cross.scale(sway * rollPulse))
                    .add(0.0D, altitudeReaction, 0.0D);
        }
        return impulse;
    }

    public static void tick(ServerLevel level, PathfinderMob drone, int motorMask, int ticks,
                            double sideOffset, double forwardOffset, double motorHeight, boolean bigDrone) {
        int alive = aliveCount(motorMask);
        // State is created on the first tick and kept until the drone is collected.
        CrashState state = CRASH_STATE.computeIfAbsent(drone, ignored -> new CrashState());
        if (alive > 0) {
            // Any working motor re-arms the impact effect, so it can play again after a later full
            // loss.
            state.impactPlayed = false;
        }
        detectMotorLossAndKick(drone, state, motorMask, ticks, bigDrone);
        tickDestroyedMotorSmoke(level, drone, motorMask, ticks, sideOffset, forwardOffset, motorHeight, bigDrone);
        if (state.reactionTicks > 0) {
            state.reactionTicks--;
        }
        // Plays the explosion once per landing of a fully dead drone and stops its motion.
        if (alive == 0 && drone.onGround() && !state.impactPlayed) {
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, true, true, drone.getX(), drone.getY() + (bigDrone ? 0.55D : 0.38D), drone.getZ(), 1, 0.0D, 0.0D, 0.0D, 0.0D);
            level.sendParticles(ParticleTypes.EXPLOSION, true, true, drone.getX(), drone.getY() + (bigDrone ? 0.48D : 0.32D), drone.getZ(), bigDrone ? 5 : 4, bigDrone ? 0.48D : 0.36D, 0.24D, bigDrone ? 0.48D : 0.36D, 0.018D);
            drone.setDeltaMovement(Vec3.ZERO);
            state.impactPlayed = true;
        }
    }

    private static void detectMotorLossAndKick(PathfinderMob drone, CrashState state, int motorMask, int ticks, boolean bigDrone) {
        int normalized = motorMask & 0xFF;
        // The first call only records the mask, so a drone that starts with destroyed motors gets
        // no kick.
        if (state.previousMotorMask < 0) {
            state.previousMotorMask = normalized;
            return;
        }

        int newlyLost = -1;
        for (int i = 0; i < 4; i++) {
            // If several motors are lost in the same tick, the highest index wins.
            boolean wasHealthy = ((state.previousMotorMask >> (i * 2)) & 3) != 2;
            boolean isLost = ((normalized >> (i * 2)) & 3) == 2;
            if (wasHealthy && isLost) {
                newlyLost = i;
            }
        }
        state.previousMotorMask = normalized;
        if (newlyLost < 0) {
            return;
        }

        state.reactionMotor = newlyLost;
        // Starting a reaction resets the countdown even if an earlier one is still running.
        state.reactionTotalTicks = bigDrone ? 74 : 66;
        state.reactionTicks = state.reactionTotalTicks;
        state.reactionPhase = drone.getId() * 0.79D + ticks * 0.17D + newlyLost * 1.61D;

        double yaw = Math.toRadians(drone.getYRot());
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
        Vec3 right = new Vec3(Math.cos(yaw), 0.0D, Math.sin(yaw));
        double roll = newlyLost == 0 || newlyLost == 2 ? -1.0D : 1.0D;
        double pitch = newlyLost == 0 || newlyLost == 1 ? 1.0D : -1.0D;
        Vec3 direction = right.scale(roll).add(forward.scale(pitch)).normalize();
        Vec3 cross = new Vec3(-direction.z, 0.0D, direction.x);
        double kick = bigDrone ? 0.070D : 0.082D;
        double skid = bigDrone ? 0.026D : 0.031D;
        // The phase sets the sign of the sideways skid, so similar losses do not always slide the
        // same way.
        double chirality = Math.sin(state.reactionPhase) >= 0.0D ? 1.0D : -1.0D;
        Vec3 impulse = direction.scale(kick)
                .add(cross.scale(skid * chirality))
                .add(0.0D, bigDrone ? -0.020D : -0.024D, 0.0D);
        // Unlike flightImpulse, this adds to the drone's velocity once, on the tick the loss is
        // seen.
        drone.setDeltaMovement(drone.getDeltaMovement().add(impulse));
    }

    private static void tickDestroyedMotorSmoke(ServerLevel level, PathfinderMob drone, int motorMask, int ticks,
                                                double sideOffset, double forwardOffset, double motorHeight, boolean bigDrone) {
        int emitEvery = bigDrone ? 17 : 15;
        Vec3 motion = drone.getDeltaMovement();
        double yaw = Math.toRadians(drone.getYRot());
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
        Vec3 right = new Vec3(Math.cos(yaw), 0.0D, Math.sin(yaw));

        for (int i = 0; i < 4; i++) {
            if (((motorMask >> (i * 2)) & 3) != 2) {
                continue;
            }
            // Each destroyed motor puffs once every 17 ticks (15 on small drones). The id and
            // motor index shift the timing so that motors and drones don't puff together.
            if (Math.floorMod(drone.getId() * 3 + ticks + i * 5, emitEvery) != 0) {
                continue;
            }
            double sideDistance = i == 0 || i == 2 ? -sideOffset : sideOffset;
            double forwardDistance = i == 0 || i == 1 ? forwardOffset : -forwardOffset;
            Vec3 origin = drone.position()
                    .add(0.0D, motorHeight, 0.0D)
                    .add(right.scale(sideDistance))
                    .add(forward.scale(forwardDistance));
            double drift = Math.sin((ticks + i * 11) * 0.37D) * 0.010D;
            // With a count of 0, the three offset values act as the particle's velocity, so smoke
            // trails against the drone's horizontal motion at a tenth of its speed and rises
            // slowly.
            level.sendParticles(ParticleTypes.SMOKE, true, true,
                    origin.x, origin.y + 0.03D, origin.z,
                    0, -motion.x * 0.10D + drift, 0.026D + (bigDrone ? 0.004D : 0.0D), -motion.z * 0.10D - drift, 1.0D);
        }
    }

    // Each motor uses two bits of the mask; a value of 2 marks a destroyed motor.
    private static int aliveCount(int motorMask) {
        int alive = 0;
        for (int i = 0; i < 4; i++) {
            // States 0, 1 and 3 all count as alive; for example, a mask with only bits 2-3 set to
            // 2 (motor 1 destroyed) gives 3.
            if (((motorMask >> (i * 2)) & 3) != 2) {
                alive++;
            }
        }
        return alive;
    }

    private static final class CrashState {
        boolean impactPlayed;
        /**
         * -1 means no mask has been seen yet.
         */
        int previousMotorMask = -1;
        int reactionTicks;
        int reactionTotalTicks;
        /**
         * -1 means no loss reaction has started, and flightImpulse adds no wobble until this is
         * set.
         */
        int reactionMotor = -1;
        double reactionPhase;
    }
}
