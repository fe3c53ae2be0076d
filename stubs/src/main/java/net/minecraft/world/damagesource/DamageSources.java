// Plain stand-in for the game's class, written from the mod's calls; not Minecraft code.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;

public class DamageSources {
	public DamageSources() {
	}

	/** Melee or ranged hit by a mob: both entities are the attacker. */
	public DamageSource mobAttack(LivingEntity attacker) {
		return new DamageSource("mob", attacker, attacker);
	}

	/** The arrow is the direct entity, the owner (may be null) the responsible one. */
	public DamageSource arrow(Arrow arrow, Entity owner) {
		return new DamageSource("arrow", arrow, owner);
	}

	public DamageSource playerAttack(Player player) {
		return new DamageSource("player", player, player);
	}
}
