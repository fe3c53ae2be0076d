/*
 * Simulates drone shots as particle trails rather than entities. launch queues a Flight for a
 * drone. tick, called for that drone, moves each flight along a straight interpolation from start
 * to end and resolves it when its tick count runs out. Flights do not collide with blocks along
 * the way; their only effect is the end-of-flight check in resolveImpact.
 */
package com.drabetia.skydrones.entity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class ProjectileFlightRuntime {
	/**
	 * Keyed weakly by mob, so a drone's shots are dropped once the drone itself is collected.
	 * WeakHashMap is not synchronized, so all access must stay on the server thread.
	 */
	private static final Map<PathfinderMob, List<Flight>> ACTIVE = new WeakHashMap<>();
	private static final int MAX_ACTIVE_PER_DRONE = 6;
	private static final int MAX_FLIGHT_TICKS = 40;

	private ProjectileFlightRuntime() {
	}

	/**
	 * Speed is the requested speed raised by 35%, with a floor of 0.35 blocks per tick. Flight
	 * time is ceil(length / speed), clamped to 2–40 ticks: 10 blocks at 0.5 gives speed 0.675 and
	 * 15 ticks. Shots under 0.05 blocks long are ignored, and a seventh active shot pushes out the
	 * oldest.
	 */
	public static void launch(ServerLevel level, PathfinderMob mob, Player target, Vec3 start, Vec3 targetPoint, ParticleOptions halo, ParticleOptions core, ParticleOptions hot, float damage, double speedBlocksPerTick) {
		Vec3 travel = targetPoint.subtract(start);
		double length = travel.length();
		if (length < 0.05D) return;
		double speed = Math.max(0.35D, speedBlocksPerTick * 1.35D);
		Vec3 velocity = travel.normalize().scale(speed);
		int ticks = Math.max(2, Math.min(MAX_FLIGHT_TICKS, (int) Math.ceil(length / speed)));
		List<Flight> active = ACTIVE.computeIfAbsent(mob, m -> new ArrayList<>());
		if (active.size() >= MAX_ACTIVE_PER_DRONE) active.remove(0);
		active.add(new Flight(target, start, targetPoint, velocity, ticks, damage, halo, core, hot));
		send(level, hot, start, 1, 0.012D, 0.012D, 0.012D, 0.0D);
	}

	public static void tick(ServerLevel level, PathfinderMob mob) {
		List<Flight> active = ACTIVE.get(mob);
		if (active == null || active.isEmpty()) return;
		Iterator<Flight> iterator = active.iterator();
		while (iterator.hasNext()) {
			Flight flight = iterator.next();
			Vec3 previous = flight.position;
			flight.age++;
			// Position is interpolated from age / totalTicks, so the shot lands exactly on end at
			// its last tick.
			double progress = Math.min(1.0D, flight.age / (double) flight.totalTicks);
			Vec3 next = lerp(flight.start, flight.end, progress);
			flight.position = next;
			renderTravel(level, flight, previous, next);
			if (flight.age >= flight.totalTicks) {
				resolveImpact(level, mob, flight);
				// Removing through the iterator keeps the loop valid while finished flights are
				// dropped.
				iterator.remove();
			}
		}
		// Removing empty lists keeps drones with no shots out of the map.
		if (active.isEmpty()) ACTIVE.remove(mob);
	}

	/**
	 * The core particle is drawn at every new position. The halo is drawn only on even ages, 55%
	 * of the way along the last step.
	 */
	private static void renderTravel(ServerLevel level, Flight flight, Vec3 previous, Vec3 next) {
		send(level, flight.core, next, 1, 0.003D, 0.003D, 0.003D, 0.0D);
		if ((flight.age & 1) == 0) send(level, flight.halo, lerp(previous, next, 0.55D), 1, 0.006D, 0.006D, 0.006D, 0.0D);
	}

	private static void resolveImpact(ServerLevel level, PathfinderMob mob, Flight flight) {
		// Only a living target whose eye is within 1.3 blocks of the aimed end point takes
		// damage. Otherwise it is visual only.
		boolean direct = flight.target != null && flight.target.isAlive();
		// Distance is measured from the target's feet x/z and eye height to the aimed point.
		if (direct) {
			double dx = flight.target.getX() - flight.end.x;
			double dy = flight.target.getEyeY() - flight.end.y;
			double dz = flight.target.getZ() - flight.end.z;
			direct = dx * dx + dy * dy + dz * dz <= 1.3D * 1.3D;
		}
		// A hit spreads the core particle wider (0.018 against 0.010) and adds a halo burst. The
		// damage is attributed to the drone as a mob attack.
		send(level, flight.core, flight.end, 1, direct ? 0.018D : 0.010D, direct ? 0.018D : 0.010D, direct ? 0.018D : 0.010D, 0.0D);
		if (direct) {
			send(level, flight.halo, flight.end, 1, 0.030D, 0.030D, 0.030D, 0.0D);
			flight.target.hurtServer(level, mob.damageSources().mobAttack(mob), flight.damage);
		}
	}

	private static Vec3 lerp(Vec3 a, Vec3 b, double t) {
		return new Vec3(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t, a.z + (b.z - a.z) * t);
	}

	/**
	 * Every particle goes through this call, with both boolean flags set true.
	 */
	private static void send(ServerLevel level, ParticleOptions particle, Vec3 pos, int count, double sx, double sy, double sz, double speed) {
		level.sendParticles(particle, true, true, pos.x, pos.y, pos.z, count, sx, sy, sz, speed);
	}

	private static final class Flight {
		final Player target;
		final Vec3 start;
		final Vec3 end;
		final Vec3 velocity;
		final int totalTicks;
		final float damage;
		final ParticleOptions halo;
		final ParticleOptions core;
		final ParticleOptions hot;
		Vec3 position;
		int age;

		Flight(Player target, Vec3 start, Vec3 end, Vec3 velocity, int totalTicks, float damage, ParticleOptions halo, ParticleOptions core, ParticleOptions hot) {
			this.target = target;
			this.start = start;
			this.end = end;
			this.velocity = velocity;
			this.totalTicks = totalTicks;
			this.damage = damage;
			this.halo = halo;
			this.core = core;
			this.hot = hot;
			this.position = start;
		}
	}
}
