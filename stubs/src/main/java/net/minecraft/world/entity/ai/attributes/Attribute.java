// Plain stand-in for the game's class, written from the mod's calls; not Minecraft code.
package net.minecraft.world.entity.ai.attributes;

/** A named entity attribute. */
public class Attribute {
	private final String name;

	public Attribute(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
