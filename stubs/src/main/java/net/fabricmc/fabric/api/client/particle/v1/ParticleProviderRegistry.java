// Plain stand-in for Fabric API, written from the mod's calls; not Fabric code.
package net.fabricmc.fabric.api.client.particle.v1;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;

/** Gives particle types their client providers, which are created later with the type's sprites. */
public interface ParticleProviderRegistry {
	static ParticleProviderRegistry getInstance() {
		return PlainParticleProviderRegistry.INSTANCE;
	}

	<T extends ParticleOptions> void register(ParticleType<T> type, PendingParticleProvider<T> constructor);

	@FunctionalInterface
	interface PendingParticleProvider<T extends ParticleOptions> {
		ParticleProvider<T> create(FabricSpriteSet spriteSet);
	}
}

final class PlainParticleProviderRegistry implements ParticleProviderRegistry {
	static final PlainParticleProviderRegistry INSTANCE = new PlainParticleProviderRegistry();

	private final Map<ParticleType<?>, PendingParticleProvider<?>> providers = new LinkedHashMap<>();

	@Override
	public <T extends ParticleOptions> void register(ParticleType<T> type, PendingParticleProvider<T> constructor) {
		providers.put(type, constructor);
	}
}
