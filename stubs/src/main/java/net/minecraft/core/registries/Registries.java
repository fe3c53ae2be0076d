// Plain stand-in for the game, written from the mod's calls; not Minecraft or Fabric code.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

/**
 * Only three registry keys are defined here, while the game's Registries has one key for each of
 * its registries.
 */
public final class Registries {
	public static final ResourceKey<Registry<Item>> ITEM = root("item");
	public static final ResourceKey<Registry<EntityType<?>>> ENTITY_TYPE = root("entity_type");
	public static final ResourceKey<Registry<ParticleType<?>>> PARTICLE_TYPE = root("particle_type");

	private Registries() {
	}

	private static <T> ResourceKey<Registry<T>> root(String path) {
		Identifier root = Identifier.fromNamespaceAndPath("minecraft", "root");
		return new ResourceKey<>(root, Identifier.fromNamespaceAndPath("minecraft", path));
	}
}
