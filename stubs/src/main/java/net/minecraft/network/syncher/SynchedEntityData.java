// Plain stand-in for the game's class, written from the mod's calls; not Minecraft code.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

/** Values of an entity keyed by accessor id; reading or writing an undefined key throws. */
public class SynchedEntityData {
	/** Next free id per class; a class starts after the ids of its nearest superclass that has any. */
	private static final Map<Class<?>, Integer> NEXT_ID = new HashMap<>();

	private final Map<Integer, Object> values;

	private SynchedEntityData(Map<Integer, Object> values) {
		this.values = values;
	}

	public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> owner, EntityDataSerializer<T> serializer) {
		Integer next = NEXT_ID.get(owner);
		if (next == null) {
			next = 0;
			for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass()) {
				Integer inherited = NEXT_ID.get(c);
				if (inherited != null) {
					next = inherited;
					break;
				}
			}
		}
		NEXT_ID.put(owner, next + 1);
		return new EntityDataAccessor<>(next, serializer);
	}

	@SuppressWarnings("unchecked")
	public <T> T get(EntityDataAccessor<T> key) {
		if (!values.containsKey(key.id)) {
			throw new IllegalArgumentException("Undefined synched data " + key);
		}
		return (T) values.get(key.id);
	}

	public <T> void set(EntityDataAccessor<T> key, T value) {
		if (!values.containsKey(key.id)) {
			throw new IllegalArgumentException("Undefined synched data " + key);
		}
		values.put(key.id, value);
	}

	public static class Builder {
		private final Map<Integer, Object> values = new HashMap<>();

		public Builder(SyncedDataHolder holder) {
		}

		public <T> Builder define(EntityDataAccessor<T> key, T defaultValue) {
			if (values.containsKey(key.id)) {
				throw new IllegalArgumentException("Duplicate synched data id " + key.id);
			}
			values.put(key.id, defaultValue);
			return this;
		}

		public SynchedEntityData build() {
			return new SynchedEntityData(values);
		}
	}
}
