// Plain stand-in for the game, written from the mod's calls; not Minecraft or Fabric code.
package net.minecraft.world.item;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class CreativeModeTabs {
	public static final ResourceKey<CreativeModeTab> SPAWN_EGGS = new ResourceKey<>(
		Identifier.fromNamespaceAndPath("minecraft", "creative_mode_tab"), Identifier.fromNamespaceAndPath("minecraft", "spawn_eggs"));

	private CreativeModeTabs() {
	}
}
