// Plain stand-in for Fabric API, written from the mod's calls; not Fabric code.
package net.fabricmc.fabric.api.creativetab.v1;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;

public final class CreativeModeTabEvents {
	private static final Map<ResourceKey<CreativeModeTab>, Event<ModifyOutput>> EVENTS = new HashMap<>();

	private CreativeModeTabEvents() {
	}

	/** The contents event of that tab; its invoker fills an output when the tab is built. */
	public static Event<ModifyOutput> modifyOutputEvent(ResourceKey<CreativeModeTab> tab) {
		return EVENTS.computeIfAbsent(tab, key -> new Event<>(listeners -> output -> {
			for (ModifyOutput listener : listeners) {
				listener.modifyOutput(output);
			}
		}));
	}

	@FunctionalInterface
	public interface ModifyOutput {
		void modifyOutput(FabricCreativeModeTabOutput output);
	}
}
