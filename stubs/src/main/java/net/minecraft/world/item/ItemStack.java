// Plain stand-in for the game, written from the mod's calls; not Minecraft or Fabric code.
package net.minecraft.world.item;

import net.minecraft.world.level.ItemLike;

public final class ItemStack {
	private final Item item;

	public ItemStack(ItemLike item) {
		this.item = item.asItem();
	}

	public Item getItem() {
		return item;
	}

	@Override
	public String toString() {
		return item.toString();
	}
}
