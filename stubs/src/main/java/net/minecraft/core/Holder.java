// Plain stand-in for the game's class, written from the mod's calls; not Minecraft code.
package net.minecraft.core;

/** A reference to a value, such as an attribute. */
public interface Holder<T> {
	T value();

	static <T> Holder<T> direct(T value) {
		return () -> value;
	}
}
