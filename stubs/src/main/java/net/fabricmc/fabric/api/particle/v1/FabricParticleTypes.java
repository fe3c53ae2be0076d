// Plain stand-in for Fabric API, written from the mod's calls; not Fabric code.
package net.fabricmc.fabric.api.particle.v1;

import net.minecraft.core.particles.SimpleParticleType;

public final class FabricParticleTypes {
	private FabricParticleTypes() {
	}

	/** A new particle type, not yet registered. */
	public static SimpleParticleType simple() {
		return new SimpleParticleType();
	}
}
