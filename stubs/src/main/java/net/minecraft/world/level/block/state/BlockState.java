// Plain stand-in for the game's class, written from the mod's calls; not Minecraft code.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;

/** The state of a placed block; here simply its block. */
public class BlockState {
	private final Block block;

	public BlockState(Block block) {
		this.block = block;
	}

	public Block getBlock() {
		return block;
	}

	public boolean isAir() {
		return block == Blocks.AIR;
	}

	/** True when the block is a solid collider. */
	public boolean blocksMotion() {
		return block.hasCollision();
	}

	public FluidState getFluidState() {
		return block.getFluidState();
	}

	@Override
	public String toString() {
		return block.toString();
	}
}
