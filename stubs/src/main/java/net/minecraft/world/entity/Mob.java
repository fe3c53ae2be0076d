// Plain stand-in for the game's class, written from the mod's calls; not Minecraft code.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
	protected Mob(EntityType<? extends Mob> type, Level level) {
		super(type, level);
	}

	/** MAX_HEALTH 20, MOVEMENT_SPEED 0.7, FOLLOW_RANGE 16; callers add or replace values. */
	public static AttributeSupplier.Builder createMobAttributes() {
		return AttributeSupplier.builder()
			.add(Attributes.MAX_HEALTH, 20.0D)
			.add(Attributes.MOVEMENT_SPEED, 0.7D)
			.add(Attributes.FOLLOW_RANGE, 16.0D);
	}
}
