// Plain stand-in for the game's class, written from the mod's calls; not Minecraft code.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public final class Attributes {
	public static final Holder<Attribute> MAX_HEALTH = Holder.direct(new Attribute("max_health"));
	public static final Holder<Attribute> MOVEMENT_SPEED = Holder.direct(new Attribute("movement_speed"));
	public static final Holder<Attribute> FOLLOW_RANGE = Holder.direct(new Attribute("follow_range"));

	private Attributes() {
	}
}
