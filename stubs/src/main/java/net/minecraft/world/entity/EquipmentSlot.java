// Plain stand-in for the game's class, written from the mod's calls; not Minecraft code.
package net.minecraft.world.entity;

public enum EquipmentSlot {
	HEAD,
	MAINHAND,
	OFFHAND
}
