/*
 * Steers a flying mob around block collisions by swapping the point it wants to reach for a nearby
 * detour point. adjustTarget is the entry point and is called repeatedly for the same mob. Per-mob
 * state in STATES lets a chosen waypoint be held over several calls and lets stuck detection work
 * from sampled positions. All probing is done with block-collider ray casts built on rayClear, and
 * candidate detours are scored in sanitizeGoal and chooseWaypoint.
 */
package com.drabetia.skydrones.entity;

import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.Vec3;

public final class FlightPathingRuntime {
	/**
	 * Holds one state per mob, created on that mob's first call; weak keys let a mob's state go
	 * once the mob itself is collected.
	 */
	private static final WeakHashMap<PathfinderMob, FlightState> STATES = new WeakHashMap<>();

	private FlightPathingRuntime() {
	}

	/**
	 * Returns the active held waypoint if there is one. Otherwise it returns desired, moved out of
	 * any block, when the way is clear. Failing that it returns a scored waypoint, or a fallback
	 * point to the side and above. A null level, mob or desired returns desired unchanged.
	 */
	public static Vec3 adjustTarget(ServerLevel level, PathfinderMob mob, Vec3 desired, double bodyWidth, double bodyHeight) {
		if (level == null || mob == null || desired == null) return desired;
		FlightState s = STATES.computeIfAbsent(mob, m -> new FlightState(m.getId()));
		Vec3 current = mob.position();
		Vec3 velocity = mob.getDeltaMovement();
		s.calls++;
		updateStuckState(s, current, desired);
		if (s.waypointTicks > 0 && s.waypoint != null) {
			s.waypointTicks--;
			// 0.5625 is 0.75 squared, so coming within 0.75 blocks releases the waypoint and falls
			// through to normal probing.
			if (current.distanceToSqr(s.waypoint) < 0.5625D) {
				s.waypointTicks = 0; s.waypoint = null;
			} else {
				// Only every fourth call re-checks the direct corridor. Two clear checks in a row
				// drop the waypoint early, and a blocked check resets the streak.
				if ((s.calls & 3) == 0 && corridorClear(level, mob, current, desired, bodyWidth, bodyHeight, 5.4D)) {
					s.clearStreak++; if (s.clearStreak >= 2) { s.waypointTicks = 0; s.waypoint = null; s.clearStreak = 0; }
				} else if ((s.calls & 3) == 0) s.clearStreak = 0;
				if (s.waypoint != null) return s.waypoint;
			}
		}
		// The cooldown starts at 0 and is reset to 1 after each probe. Outside an escape, probing
		// therefore runs on every other call, and the skipped calls return desired as is.
		if (s.probeCooldown-- > 0 && s.escapeTicks <= 0) return desired;
		s.probeCooldown = 1;
		Vec3 safeDesired = sanitizeGoal(level, mob, current, desired, bodyWidth, bodyHeight);
		boolean desiredClear = corridorClear(level, mob, current, safeDesired, bodyWidth, bodyHeight, 5.6D);
		boolean nearMotionClear = true;
		double speedSq = velocity.lengthSqr();
		// The look-ahead is 2.6 + min(1.2, speed*4), e.g. speed 0.2 probes 3.4 blocks ahead.
		if (speedSq > 0.035D * 0.035D) {
			Vec3 ahead = current.add(velocity.normalize().scale(2.6D + Math.min(1.2D, Math.sqrt(speedSq) * 4.0D)));
			nearMotionClear = corridorClear(level, mob, current, ahead, bodyWidth, bodyHeight, 4.0D);
		}
		boolean trouble = !desiredClear || !nearMotionClear;
		if (!trouble && s.escapeTicks <= 0) {
			s.clearStreak = 0;
			return safeDesired;
		}
		// stuckTicks reaches 16 after two stuck samples in a row from updateStuckState.
		boolean severeTrouble = s.escapeTicks > 0 || s.stuckTicks >= 16;
		if (severeTrouble && s.escapeTicks <= 0) {
			// An escape flips the avoidance side and clears the stuck count. escapeTicks only
			// drops when a waypoint or fallback is returned, so the escape lasts 22 of those
			// calls.
			s.escapeTicks = 22; s.avoidSign = -s.avoidSign; s.stuckTicks = 0;
		}
		Vec3 waypoint = chooseWaypoint(level, mob, current, safeDesired, velocity, bodyWidth, bodyHeight, s, severeTrouble || !nearMotionClear);
		if (waypoint != null) {
			s.waypoint = waypoint; s.waypointTicks = severeTrouble ? 28 : 20; s.clearStreak = 0;
			if (s.escapeTicks > 0) s.escapeTicks--;
			return waypoint;
		}
		// When no candidate passes, the mob moves 1.8 blocks sideways on the avoidSign side and 2
		// + bodyHeight up, for example 3.15 up for a height of 1.15, and holds that point for 12
		// calls.
		Vec3 toward = horizontalDirection(safeDesired.subtract(current), s.avoidSign);
		Vec3 side = new Vec3(-toward.z, 0.0D, toward.x);
		Vec3 fallback = current.add(side.scale(1.8D * s.avoidSign)).add(0, 2.0D + bodyHeight, 0);
		s.waypoint = fallback; s.waypointTicks = 12;
		if (s.escapeTicks > 0) s.escapeTicks--;
		return fallback;
	}

	/**
	 * Samples the position once every 8 calls. A sample is stuck when the mob moved under 0.12
	 * blocks since the last one while still more than 2.5 blocks from desired. A stuck sample adds
	 * 8 to stuckTicks; any other takes 8 away, never going below 0.
	 */
	private static void updateStuckState(FlightState s, Vec3 current, Vec3 desired) {
		s.stuckSampleTicks++;
		if (s.stuckSampleTicks < 8) return;
		s.stuckSampleTicks = 0;
		if (s.lastSample != null && current.distanceToSqr(s.lastSample) < 0.0144D && current.distanceToSqr(desired) > 6.25D) s.stuckTicks += 8;
		else s.stuckTicks = Math.max(0, s.stuckTicks - 8);
		s.lastSample = current;
	}

	/**
	 * If the body fits at desired, desired is returned. Otherwise seven nearby points are tried,
	 * and the fitting one with the lowest score wins: squared distance, plus 0.35 per block of
	 * height change, minus 1.5 when a straight corridor reaches it. If none fits, desired is
	 * returned. With bodyWidth 1, the side points sit 2.4 blocks away and score 5.76, or 4.26 with
	 * a clear corridor.
	 */
	private static Vec3 sanitizeGoal(ServerLevel level, PathfinderMob mob, Vec3 current, Vec3 desired, double bodyWidth, double bodyHeight) {
		if (pointClear(level, mob, desired, bodyWidth, bodyHeight)) return desired;
		Vec3 forward = horizontalDirection(desired.subtract(current), mob.getId());
		Vec3 side = new Vec3(-forward.z, 0.0D, forward.x);
		double sideOffset = 1.65D + bodyWidth * 0.75D;
		double upOffset = 1.45D + bodyHeight * 0.75D;
		Vec3[] candidates = new Vec3[] { desired.add(side.scale(sideOffset)), desired.add(side.scale(-sideOffset)), desired.add(0, upOffset, 0), desired.add(side.scale(sideOffset)).add(0, upOffset * 0.65D, 0), desired.add(side.scale(-sideOffset)).add(0, upOffset * 0.65D, 0), desired.add(forward.scale(sideOffset)), desired.add(forward.scale(-sideOffset)) };
		Vec3 best = desired; double bestScore = Double.POSITIVE_INFINITY;
		for (Vec3 c : candidates) {
			if (!pointClear(level, mob, c, bodyWidth, bodyHeight)) continue;
			double score = c.distanceToSqr(desired) + Math.abs(c.y - desired.y) * 0.35D;
			if (corridorClear(level, mob, current, c, bodyWidth, bodyHeight, 5.0D)) score -= 1.5D;
			if (score < bestScore) { bestScore = score; best = c; }
		}
		return best;
	}

	/**
	 * Returns null when desired is within 0.1 blocks or when no candidate passes, and then leaves
	 * avoidSign unchanged. Otherwise it stores the winner's side in avoidSign.
	 */
	private static Vec3 chooseWaypoint(ServerLevel level, PathfinderMob mob, Vec3 current, Vec3 desired, Vec3 velocity, double bodyWidth, double bodyHeight, FlightState s, boolean emergency) {
		Vec3 distance = desired.subtract(current);
		double distanceSq = distance.lengthSqr();
		if (distanceSq < 0.01D) return null;
		Vec3 toward = distance.normalize();
		Vec3 flat = horizontalDirection(desired.subtract(current), s.avoidSign);
		Vec3 side = new Vec3(-flat.z, 0.0D, flat.x);
		// In an emergency the base point stays 1.35 blocks ahead. Otherwise it sits at 55% of the
		// distance, capped at 2.8; a goal 4 blocks away gives 2.2.
		double aheadDistance = emergency ? 1.35D : Math.min(2.8D, Math.sqrt(distanceSq) * 0.55D);
		double sideDistance = 2.05D + bodyWidth;
		double upDistance = 1.75D + bodyHeight;
		Vec3 base = current.add(toward.scale(aheadDistance));
		Vec3[] candidates = new Vec3[] { base.add(side.scale(sideDistance)), base.add(side.scale(-sideDistance)), current.add(side.scale(sideDistance * 1.15D)), current.add(side.scale(-sideDistance * 1.15D)), base.add(0, upDistance, 0), base.add(side.scale(sideDistance * 0.78D)).add(0, upDistance * 0.70D, 0), base.add(side.scale(-sideDistance * 0.78D)).add(0, upDistance * 0.70D, 0), base.add(side.scale(sideDistance * 0.85D)).add(0, -1.25D, 0), base.add(side.scale(-sideDistance * 0.85D)).add(0, -1.25D, 0) };
		Vec3 best = null; double bestScore = Double.POSITIVE_INFINITY; int bestSign = s.avoidSign;
		for (Vec3 c : candidates) {
			double heightDelta = c.y - current.y;
			// A candidate more than 0.3 below the mob is skipped unless the floor beneath it is at
			// least 1.05 + bodyHeight down, checked to a depth of 3.2 blocks.
			if (heightDelta < -0.30D && floorClearance(level, mob, c, 3.2D) < 1.05D + bodyHeight) continue;
			if (!pointClear(level, mob, c, bodyWidth, bodyHeight) || !corridorClear(level, mob, current, c, bodyWidth, bodyHeight, 6.0D)) continue;
			Vec3 sideOffset = c.subtract(current); double planar = sideOffset.x * side.x + sideOffset.z * side.z; int sign = planar >= 0.0D ? 1 : -1;
			// Lower scores win. Being on the preferred side takes 0.55 off and a clear onward
			// corridor to the goal takes 1.8 off. In an emergency, up to 0.9 is added to
			// candidates that lie along the current motion.
			double score = Math.sqrt(c.distanceToSqr(desired)) + Math.abs(heightDelta) * 0.32D + Math.sqrt(sideOffset.x * sideOffset.x + sideOffset.z * sideOffset.z) * 0.08D;
			if (sign == s.avoidSign) score -= 0.55D;
			if (corridorClear(level, mob, c, desired, bodyWidth, bodyHeight, 4.2D)) score -= 1.8D;
			if (emergency && velocity.lengthSqr() > 0.001D) { Vec3 moveDir = velocity.normalize(); Vec3 candidateDir = sideOffset.normalize(); double dot = Math.max(0.0D, moveDir.x * candidateDir.x + moveDir.y * candidateDir.y + moveDir.z * candidateDir.z); score += dot * 0.9D; }
			if (score < bestScore) { bestScore = score; best = c; bestSign = sign; }
		}
		s.avoidSign = bestSign;
		return best;
	}

	/**
	 * When delta has no horizontal part, the heading is the angle preferredSign × 0.731 radians; a
	 * sign of 1 gives about (0.744, 0, 0.668).
	 */
	private static Vec3 horizontalDirection(Vec3 delta, int preferredSign) {
		double length = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
		if (length > 0.00001D) return new Vec3(delta.x / length, 0.0D, delta.z / length);
		double a = preferredSign * 0.731D; return new Vec3(Math.cos(a), 0.0D, Math.sin(a));
	}

	/**
	 * Five parallel rays must reach the end: the centre line, two side rays at max(0.34, 0.72 ×
	 * width), one raised by max(0.28, 0.68 × height) and one lowered by 55% of that. Only the
	 * first maxProbe blocks are tested, and a zero-length path counts as clear.
	 */
	private static boolean corridorClear(ServerLevel level, PathfinderMob mob, Vec3 start, Vec3 end, double bodyWidth, double bodyHeight, double maxProbe) {
		Vec3 delta = end.subtract(start); double distanceSq = delta.lengthSqr();
		if (distanceSq < 0.000001D) return true;
		Vec3 probeEnd = Math.sqrt(distanceSq) > maxProbe ? start.add(delta.normalize().scale(maxProbe)) : end;
		Vec3 forward = horizontalDirection(delta, mob.getId()); Vec3 side = new Vec3(-forward.z, 0.0D, forward.x);
		double width = Math.max(0.34D, bodyWidth * 0.72D); double height = Math.max(0.28D, bodyHeight * 0.68D);
		if (!rayClear(level, mob, start, probeEnd)) return false;
		if (!rayClear(level, mob, start.add(side.scale(width)), probeEnd.add(side.scale(width)))) return false;
		if (!rayClear(level, mob, start.add(side.scale(-width)), probeEnd.add(side.scale(-width)))) return false;
		if (!rayClear(level, mob, start.add(0, height, 0), probeEnd.add(0, height, 0))) return false;
		return rayClear(level, mob, start.add(0, -height * 0.55D, 0), probeEnd.add(0, -height * 0.55D, 0));
	}

	/**
	 * Three axis-aligned rays cross the point, spanning ±max(0.30, 0.68 × width) on x and z and
	 * ±max(0.35, 0.78 × height) on y.
	 */
	private static boolean pointClear(ServerLevel level, PathfinderMob mob, Vec3 point, double bodyWidth, double bodyHeight) {
		double horizontal = Math.max(0.30D, bodyWidth * 0.68D); double vertical = Math.max(0.35D, bodyHeight * 0.78D);
		return rayClear(level, mob, point.add(-horizontal, 0, 0), point.add(horizontal, 0, 0)) && rayClear(level, mob, point.add(0, 0, -horizontal), point.add(0, 0, horizontal)) && rayClear(level, mob, point.add(0, -vertical, 0), point.add(0, vertical, 0));
	}

	private static double floorClearance(ServerLevel level, PathfinderMob mob, Vec3 point, double maxDrop) {
		Vec3 floor = point.add(0, -maxDrop, 0);
		Vec3 hit = level.clip(new ClipContext(point, floor, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob)).getLocation();
		if (hit.distanceToSqr(floor) < 0.035D * 0.035D) return maxDrop;
		return Math.sqrt(point.distanceToSqr(hit));
	}

	/**
	 * A ray is clear when the clip result lands within 0.035 blocks of the target; fluids are
	 * ignored.
	 */
	private static boolean rayClear(ServerLevel level, PathfinderMob mob, Vec3 from, Vec3 to) {
		return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob)).getLocation().distanceToSqr(to) < 0.035D * 0.035D;
	}

	/**
	 * avoidSign is ±1 and starts from the parity of the mob id, with even ids giving +1.
	 */
	private static final class FlightState {
		Vec3 waypoint; Vec3 lastSample; int waypointTicks; int probeCooldown; int clearStreak; int stuckSampleTicks; int stuckTicks; int escapeTicks; int calls; int avoidSign;
		FlightState(int mobId) { this.avoidSign = (mobId & 1) == 0 ? 1 : -1; }
	}
}
