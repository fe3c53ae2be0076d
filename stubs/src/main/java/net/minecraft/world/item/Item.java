// Plain stand-in for the game, written from the mod's calls; not Minecraft or Fabric code.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
	private final ResourceKey<Item> id;
	protected final EntityType<?> spawnType;

	public Item(Item.Properties properties) {
		if (properties.id == null) {
			throw new IllegalStateException("Item id not set");
		}
		this.id = properties.id;
		this.spawnType = properties.spawnType;
	}

	public ResourceKey<Item> getId() {
		return id;
	}

	@Override
	public Item asItem() {
		return this;
	}

	@Override
	public String toString() {
		return id.identifier().toString();
	}

	/**
	 * Keeps only the id and the spawn type, while the game's Properties also carry stack size,
	 * durability and other components.
	 */
	public static class Properties {
		private ResourceKey<Item> id;
		private EntityType<?> spawnType;

		public Properties setId(ResourceKey<Item> key) {
			this.id = key;
			return this;
		}

		public Properties spawnEgg(EntityType<?> type) {
			this.spawnType = type;
			return this;
		}
	}
}
