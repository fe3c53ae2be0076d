// Plain stand-in for the game's class, written from the mod's calls; not Minecraft code.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

/** Result of a block ray: the hit point and block, or the ray end and no block on a miss. */
public class BlockHitResult {
	private final Vec3 location;
	private final BlockPos blockPos;

	public BlockHitResult(Vec3 location, BlockPos blockPos) {
		this.location = location;
		this.blockPos = blockPos;
	}

	public Vec3 getLocation() {
		return location;
	}

	/** The block that was hit, or null on a miss. */
	public BlockPos getBlockPos() {
		return blockPos;
	}
}
