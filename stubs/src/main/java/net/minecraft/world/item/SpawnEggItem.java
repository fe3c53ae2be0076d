// Plain stand-in for the game, written from the mod's calls; not Minecraft or Fabric code.
package net.minecraft.world.item;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public class SpawnEggItem extends Item {
	public SpawnEggItem(Item.Properties properties) {
		super(properties);
	}

	/** Using the egg at a position: creates the egg's entity type there and adds it to the level. */
	public Entity useOn(ServerLevel level, double x, double y, double z) {
		Entity entity = spawnType.create(level);
		entity.setPos(x, y, z);
		return level.addFreshEntity(entity) ? entity : null;
	}
}
