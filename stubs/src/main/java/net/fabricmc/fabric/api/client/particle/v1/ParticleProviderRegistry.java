// Plain stand-in for Fabric API, written from the mod's calls; not Fabric code.
package net.fabricmc.fabric.api.client.particle.v1;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** Gives particle types their client providers, which are created later with the type's sprites. */
public interface ParticleProviderRegistry {
	static ParticleProviderRegistry getInstance() {
		return PlainParticleProviderRegistry.INSTANCE;
	}

	/**
	 * Stand-in only: what the client does at resource load. Each type with a provider has its
	 * definition, assets/<namespace>/particles/<path>.json, read, and its provider made with the
	 * sprites of the textures that the definition's "textures" list names, each the resource
	 * assets/<namespace>/textures/particle/<path>.png. A missing definition, list or texture is an
	 * error naming the type.
	 */
	static Map<ParticleType<?>, ParticleProvider<?>> createProviders() {
		return PlainParticleProviderRegistry.INSTANCE.createProviders();
	}

	<T extends ParticleOptions> void register(ParticleType<T> type, PendingParticleProvider<T> constructor);

	@FunctionalInterface
	interface PendingParticleProvider<T extends ParticleOptions> {
		ParticleProvider<T> create(FabricSpriteSet spriteSet);
	}
}

final class PlainParticleProviderRegistry implements ParticleProviderRegistry {
	static final PlainParticleProviderRegistry INSTANCE = new PlainParticleProviderRegistry();
	private static final Pattern TEXTURES = Pattern.compile("\"textures\"\\s*:\\s*\\[([^\\]]*)\\]");
	private static final Pattern STRING = Pattern.compile("\"([^\"]+)\"");

	private final Map<ParticleType<?>, PendingParticleProvider<?>> providers = new LinkedHashMap<>();

	@Override
	public <T extends ParticleOptions> void register(ParticleType<T> type, PendingParticleProvider<T> constructor) {
		providers.put(type, constructor);
	}

	Map<ParticleType<?>, ParticleProvider<?>> createProviders() {
		Map<ParticleType<?>, ParticleProvider<?>> created = new LinkedHashMap<>();
		providers.forEach((type, pending) -> {
			Identifier id = BuiltInRegistries.PARTICLE_TYPE.getKey(type);
			String definition = "assets/" + id.getNamespace() + "/particles/" + id.getPath() + ".json";
			String json;
			try (InputStream in = PlainParticleProviderRegistry.class.getClassLoader().getResourceAsStream(definition)) {
				if (in == null) {
					throw new IllegalStateException("Missing particle definition of " + id + " (" + definition + ")");
				}
				json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			Matcher list = TEXTURES.matcher(json);
			if (!list.find()) {
				throw new IllegalStateException("Particle definition of " + id + " has no \"textures\" list (" + definition + ")");
			}
			List<Identifier> textures = new ArrayList<>();
			for (Matcher name = STRING.matcher(list.group(1)); name.find();) {
				Identifier texture = Identifier.parse(name.group(1));
				String resource = "assets/" + texture.getNamespace() + "/textures/particle/" + texture.getPath() + ".png";
				if (PlainParticleProviderRegistry.class.getClassLoader().getResource(resource) == null) {
					throw new IllegalStateException("Missing texture " + texture + " of particle " + id + " (" + resource + ")");
				}
				textures.add(texture);
			}
			created.put(type, pending.create(() -> textures));
		});
		return created;
	}
}
