/*
 * Loads the mod and checks that five entity types with default attributes, eleven sound events and
 * five particle types are registered under the skydrones namespace, and that the spawn-eggs
 * creative tab receives exactly the five spawn egg items in the listed order.
 */
package com.drabetia.skydrones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTabOutput;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class InitTest {
	/**
	 * Fails with the path as message when nothing is registered under skydrones:path, so each
	 * lookup below is also a check, and returns the value for further use.
	 */
	private static <T> T registered(Registry<T> registry, String path) {
		T value = registry.getValue(Identifier.fromNamespaceAndPath("skydrones", path));
		assertNotNull(value, path);
		return value;
	}

	@Test
	void initializationRegistersEverythingUnderTheModNamespace() {
		// Built only for the Entrypoints.load() its constructor runs; a floor radius of 0 lays a
		// single stone block at (0, 63, 0).
		new TestWorld(0);
		for (String path : List.of("spherical_drone", "model2_drone", "model_a_drone", "big_drone", "model3_drone")) {
			EntityType<?> type = registered(BuiltInRegistries.ENTITY_TYPE, path);
			assertNotNull(FabricDefaultAttributeRegistry.get(type), path);
		}
		for (String path : List.of("drone_ambient", "drone_flying_hum", "drone_ground_hum", "drone_acquire", "drone_charge",
				"drone_lock", "drone_fire", "drone_disengage", "drone_hurt", "drone_death", "drone_scan")) {
			registered(BuiltInRegistries.SOUND_EVENT, path);
		}
		for (String path : List.of("thruster_core", "thruster_hot", "projectile_halo", "projectile_core", "projectile_hot")) {
			registered(BuiltInRegistries.PARTICLE_TYPE, path);
		}
		List<String> eggs = List.of("model1_spawn_egg", "model2_spawn_egg", "model_a_spawn_egg", "big_drone_spawn_egg", "model3_spawn_egg");
		FabricCreativeModeTabOutput output = new FabricCreativeModeTabOutput();
		// Invoking the event on a fresh output collects every listener's additions, and list
		// equality then fails on a missing, extra or reordered egg.
		CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.SPAWN_EGGS).invoker().modifyOutput(output);
		assertEquals(eggs.stream().map(path -> registered(BuiltInRegistries.ITEM, path)).toList(),
			output.stacks.stream().map(ItemStack::getItem).toList());
	}
}
