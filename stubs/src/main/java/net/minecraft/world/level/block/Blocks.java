// Plain stand-in for the game's class, written from the mod's calls; not Minecraft code.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.FluidState;

/** The blocks this stand-in knows, each registered in BuiltInRegistries.BLOCK as minecraft:<name>. */
public final class Blocks {
	public static final Block AIR = register("air", false, FluidState.EMPTY);
	public static final Block STONE = register("stone", true, FluidState.EMPTY);
	public static final Block WATER = register("water", false, FluidState.WATER);
	public static final Block TALL_GRASS = register("tall_grass", false, FluidState.EMPTY);
	public static final Block LARGE_FERN = register("large_fern", false, FluidState.EMPTY);
	public static final Block TALL_DRY_GRASS = register("tall_dry_grass", false, FluidState.EMPTY);
	public static final Block IRON_BLOCK = register("iron_block", true, FluidState.EMPTY);
	/** lightning_rod, its exposed_/weathered_/oxidized_ stages, and the waxed_ form of all four. */
	public static final WeatheringCopperBlocks LIGHTNING_ROD = registerRods();

	private Blocks() {
	}

	private static Block register(String name, boolean hasCollision, FluidState fluid) {
		return Registry.register(BuiltInRegistries.BLOCK, Identifier.fromNamespaceAndPath("minecraft", name), new Block(name, hasCollision, fluid));
	}

	private static WeatheringCopperBlocks registerRods() {
		List<Block> rods = new ArrayList<>();
		for (String waxed : new String[] {"", "waxed_"}) {
			for (String stage : new String[] {"", "exposed_", "weathered_", "oxidized_"}) {
				rods.add(register(waxed + stage + "lightning_rod", true, FluidState.EMPTY));
			}
		}
		return new WeatheringCopperBlocks(rods);
	}
}
