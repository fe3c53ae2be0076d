/*
 * Holds two shared dust particle options as constants, each with a fixed colour and a small scale.
 */
package com.drabetia.skydrones.entity;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;

public final class ParticleCompat {
	public static final ParticleOptions THRUSTER_FLAME = new DustParticleOptions(0xFF8A22, 0.24F);
	public static final ParticleOptions THRUSTER_SMOKE = new DustParticleOptions(0x55585E, 0.18F);

	private ParticleCompat() {
	}
}
