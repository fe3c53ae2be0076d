// Plain stand-in for the game's class, written from the mod's calls; not Minecraft code.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** No goals and no navigation here: the mob only does the Entity movement step on its own. */
public abstract class PathfinderMob extends Mob {
	protected PathfinderMob(EntityType<? extends PathfinderMob> type, Level level) {
		super(type, level);
	}
}
