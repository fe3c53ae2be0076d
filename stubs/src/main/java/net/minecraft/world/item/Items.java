// Plain stand-in for the game, written from the mod's calls; not Minecraft or Fabric code.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Items {
	/**
	 * Only three items are registered here, while the game's Items holds every vanilla item.
	 */
	public static final Item AIR = register("air");
	public static final Item IRON_HELMET = register("iron_helmet");
	public static final Item IRON_BLOCK = register("iron_block");

	private Items() {
	}

	private static Item register(String name) {
		ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("minecraft", name));
		return Registry.register(BuiltInRegistries.ITEM, key, new Item(new Item.Properties().setId(key)));
	}
}
