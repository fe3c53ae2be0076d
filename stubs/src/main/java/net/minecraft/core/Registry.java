// Plain stand-in for the game, written from the mod's calls; not Minecraft or Fabric code.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A registry of values by id; a second registration of an id is refused. */
public final class Registry<T> {
	private final Map<Identifier, T> byId = new LinkedHashMap<>();
	private final Map<T, Identifier> ids = new java.util.IdentityHashMap<>();

	public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
		return register(registry, key.identifier(), value);
	}

	public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
		if (registry.byId.containsKey(id)) {
			throw new IllegalStateException("Duplicate registration: " + id);
		}
		registry.byId.put(id, value);
		registry.ids.put(value, id);
		return value;
	}

	/** The value registered under that id, or null. */
	public T getValue(Identifier id) {
		return byId.get(id);
	}

	/** The id of that value, or null. */
	public Identifier getKey(T value) {
		return ids.get(value);
	}

	public Set<Identifier> keySet() {
		return byId.keySet();
	}
}
