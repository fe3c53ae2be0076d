// Plain stand-in for the game's class, written from the mod's calls; not Minecraft code.
package net.minecraft.network.syncher;

/** The kind of a synched value. */
public interface EntityDataSerializer<T> {
}
