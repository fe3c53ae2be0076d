// Plain stand-in for the game's class, written from the mod's calls; not Minecraft code.
package net.minecraft.world.entity.ai.attributes;

/** A named entity attribute with a default value. */
public class Attribute {
	private final String name;
	private final double defaultValue;

	public Attribute(String name, double defaultValue) {
		this.name = name;
		this.defaultValue = defaultValue;
	}

	public double getDefaultValue() {
		return defaultValue;
	}

	@Override
	public String toString() {
		return name;
	}
}
