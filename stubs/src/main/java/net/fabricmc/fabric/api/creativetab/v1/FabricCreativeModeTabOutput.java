// Plain stand-in for Fabric API, written from the mod's calls; not Fabric code.
package net.fabricmc.fabric.api.creativetab.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

/** Collects the stacks accepted into a tab and its search tab, in call order. */
public class FabricCreativeModeTabOutput {
	public final List<ItemStack> stacks = new ArrayList<>();

	public void accept(ItemStack stack, CreativeModeTab.TabVisibility visibility) {
		stacks.add(stack);
	}
}
