// Plain stand-in for the game's class, written from the mod's calls; not Minecraft code.
package net.minecraft.network.syncher;

/** A key of one synched value: its id within the owner's class hierarchy and its kind. */
public final class EntityDataAccessor<T> {
	final int id;
	final EntityDataSerializer<T> serializer;

	EntityDataAccessor(int id, EntityDataSerializer<T> serializer) {
		this.id = id;
		this.serializer = serializer;
	}

	@Override
	public String toString() {
		return "EntityDataAccessor{id=" + id + "}";
	}
}
