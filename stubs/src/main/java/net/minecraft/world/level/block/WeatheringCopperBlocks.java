// Plain stand-in for the game's class, written from the mod's calls; not Minecraft code.
package net.minecraft.world.level.block;

import java.util.List;

/** A group of copper block variants (plain, weathered stages and waxed ones). */
public final class WeatheringCopperBlocks {
	private final List<Block> blocks;

	WeatheringCopperBlocks(List<Block> blocks) {
		this.blocks = List.copyOf(blocks);
	}

	/** Every variant, none null. */
	public List<Block> asList() {
		return blocks;
	}
}
