// Plain stand-in for Fabric API, written from the mod's calls; not Fabric code.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** The renderer factory of each entity type; renderers are built later with a context. */
public final class EntityRendererRegistry {
	private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new LinkedHashMap<>();

	private EntityRendererRegistry() {
	}

	public static <E extends Entity> void register(EntityType<? extends E> entityType, EntityRendererProvider<E> provider) {
		PROVIDERS.put(entityType, provider);
	}

	/** Stand-in only: the factory registered for that type, or null. */
	public static EntityRendererProvider<?> get(EntityType<?> entityType) {
		return PROVIDERS.get(entityType);
	}
}
