// Plain stand-in for the game's class, written from the mod's calls; not Minecraft code.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/** A world of blocks; ServerLevel is the server-side one. */
public abstract class Level {
	protected Level() {
	}

	/** The block at that position, air when empty. */
	public abstract BlockState getBlockState(BlockPos pos);

	/** The first Y above the top block of that heightmap in the column. */
	public abstract int getHeight(Heightmap.Types type, int x, int z);
}
