// Plain stand-in for the game's class, written from the mod's calls; not Minecraft code.
package net.minecraft.world.entity.player;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/** A player: 0.6 x 1.8 box, 20 health, eyes 1.62 above the feet (1.27 crouching). */
public abstract class Player extends LivingEntity {
	static {
		FabricDefaultAttributeRegistry.register(EntityType.PLAYER,
			AttributeSupplier.builder().add(Attributes.MAX_HEALTH, 20.0D).add(Attributes.MOVEMENT_SPEED, 0.1D));
	}

	protected Player(Level level) {
		super(EntityType.PLAYER, level);
	}

	@Override
	public double getEyeY() {
		return this.getY() + (this.isCrouching() ? 1.27D : 1.62D);
	}
}
