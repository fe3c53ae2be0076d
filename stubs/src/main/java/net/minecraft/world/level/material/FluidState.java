// Plain stand-in for the game's class, written from the mod's calls; not Minecraft code.
package net.minecraft.world.level.material;

/** The fluid in a block: none or water. */
public final class FluidState {
	public static final FluidState EMPTY = new FluidState("empty");
	public static final FluidState WATER = new FluidState("water");

	private final String name;

	private FluidState(String name) {
		this.name = name;
	}

	public boolean isEmpty() {
		return this == EMPTY;
	}

	@Override
	public String toString() {
		return name;
	}
}
