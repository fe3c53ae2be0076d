// Plain stand-in for the game, written from the mod's calls; not Minecraft or Fabric code.
package net.minecraft.resources;

import net.minecraft.core.Registry;

public record ResourceKey<T>(Identifier registry, Identifier identifier) {
	public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier id) {
		return new ResourceKey<>(registry.identifier(), id);
	}

	@Override
	public String toString() {
		return "ResourceKey[" + registry + " / " + identifier + "]";
	}
}
