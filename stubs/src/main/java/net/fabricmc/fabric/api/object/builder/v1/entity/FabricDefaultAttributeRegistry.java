// Plain stand-in for Fabric API, written from the mod's calls; not Fabric code.
package net.fabricmc.fabric.api.object.builder.v1.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;

/** Default attributes per living entity type; LivingEntity reads them when it is created. */
public final class FabricDefaultAttributeRegistry {
	private static final Map<EntityType<?>, AttributeSupplier> DEFAULTS = new HashMap<>();

	private FabricDefaultAttributeRegistry() {
	}

	public static void register(EntityType<? extends LivingEntity> type, AttributeSupplier.Builder builder) {
		DEFAULTS.put(type, builder.build());
	}

	/** The registered attributes of that type, or null. */
	public static AttributeSupplier get(EntityType<?> type) {
		return DEFAULTS.get(type);
	}
}
