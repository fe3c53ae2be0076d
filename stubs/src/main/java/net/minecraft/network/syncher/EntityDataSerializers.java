// Plain stand-in for the game's class, written from the mod's calls; not Minecraft code.
package net.minecraft.network.syncher;

public final class EntityDataSerializers {
	public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>() {};
	public static final EntityDataSerializer<Boolean> BOOLEAN = new EntityDataSerializer<>() {};

	private EntityDataSerializers() {
	}
}
