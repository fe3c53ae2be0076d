// Plain stand-in for the game's class, written from the mod's calls; not Minecraft code.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** A block kind: whether it collides as a full cube, and the fluid it holds. One state per block. */
public class Block {
	private final String name;
	private final boolean hasCollision;
	private final FluidState fluid;
	private final BlockState defaultState;

	Block(String name, boolean hasCollision, FluidState fluid) {
		this.name = name;
		this.hasCollision = hasCollision;
		this.fluid = fluid;
		this.defaultState = new BlockState(this);
	}

	public BlockState defaultBlockState() {
		return defaultState;
	}

	/** True for full-cube colliders (stone, iron block, rods); false for air, plants and water. */
	public boolean hasCollision() {
		return hasCollision;
	}

	public FluidState getFluidState() {
		return fluid;
	}

	@Override
	public String toString() {
		return "Block{minecraft:" + name + "}";
	}
}
