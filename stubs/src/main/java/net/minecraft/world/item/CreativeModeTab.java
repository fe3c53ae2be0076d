// Plain stand-in for the game, written from the mod's calls; not Minecraft or Fabric code.
package net.minecraft.world.item;

public class CreativeModeTab {
	public enum TabVisibility {
		PARENT_AND_SEARCH_TABS
	}
}
