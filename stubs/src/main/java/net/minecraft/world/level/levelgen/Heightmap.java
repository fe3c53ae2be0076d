// Plain stand-in for the game's class, written from the mod's calls; not Minecraft code.
package net.minecraft.world.level.levelgen;

public class Heightmap {
	public enum Types {
		/** Blocks that stop movement, and fluids (leaves excluded). */
		MOTION_BLOCKING_NO_LEAVES
	}
}
