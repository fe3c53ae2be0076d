// Plain stand-in for the game's class, written from the mod's calls; not Minecraft code.
package net.minecraft.network.syncher;

/** Something that owns synched data (entities). */
public interface SyncedDataHolder {
}
