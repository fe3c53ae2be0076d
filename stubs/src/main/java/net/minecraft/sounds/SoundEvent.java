// Plain stand-in for the game, written from the mod's calls; not Minecraft or Fabric code.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/** A sound whose audible range follows the volume it is played at. */
public record SoundEvent(Identifier location) {
	public static SoundEvent createVariableRangeEvent(Identifier id) {
		return new SoundEvent(id);
	}
}
