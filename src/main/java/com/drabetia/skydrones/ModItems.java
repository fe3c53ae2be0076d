/*
 * Creates and registers five spawn egg items in the skydrones namespace, each tied to one drone
 * entity type, and lists them in the vanilla spawn eggs creative tab. The static fields do the
 * registering: create builds each key, then register stamps that key on the item properties,
 * builds a SpawnEggItem and adds it to the item registry, all when the class is first initialized.
 * Calling initialize from the mod initializer forces that load and also adds the tab listener.
 */
package com.drabetia.skydrones;

import com.drabetia.skydrones.entity.ModEntities;

import java.util.function.Function;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;

public final class ModItems {
	public static final ResourceKey<Item> MODEL1_SPAWN_EGG_ID = create("model1_spawn_egg");
	public static final ResourceKey<Item> MODEL2_SPAWN_EGG_ID = create("model2_spawn_egg");
	public static final ResourceKey<Item> MODEL_A_SPAWN_EGG_ID = create("model_a_spawn_egg");
	public static final ResourceKey<Item> BIG_DRONE_SPAWN_EGG_ID = create("big_drone_spawn_egg");
	public static final Item MODEL1_SPAWN_EGG =
		register(MODEL1_SPAWN_EGG_ID, SpawnEggItem::new, new Item.Properties().spawnEgg(ModEntities.SPHERICAL_DRONE));
	public static final Item MODEL2_SPAWN_EGG =
		register(MODEL2_SPAWN_EGG_ID, SpawnEggItem::new, new Item.Properties().spawnEgg(ModEntities.MODEL2_DRONE));
	public static final Item MODEL_A_SPAWN_EGG =
		register(MODEL_A_SPAWN_EGG_ID, SpawnEggItem::new, new Item.Properties().spawnEgg(ModEntities.MODEL_A_DRONE));
	public static final Item BIG_DRONE_SPAWN_EGG =
		register(BIG_DRONE_SPAWN_EGG_ID, SpawnEggItem::new, new Item.Properties().spawnEgg(ModEntities.BIG_DRONE));
	/**
	 * Declared after the other eggs but still before its item, because static fields initialize in
	 * text order and MODEL3_SPAWN_EGG reads this key.
	 */
	public static final ResourceKey<Item> MODEL3_SPAWN_EGG_ID = create("model3_spawn_egg");
	public static final Item MODEL3_SPAWN_EGG =
		register(MODEL3_SPAWN_EGG_ID, SpawnEggItem::new, new Item.Properties().spawnEgg(ModEntities.MODEL3_DRONE));

	private ModItems() {
	}

	/**
	 * Builds an item registry key under the mod namespace, so "model1_spawn_egg" becomes
	 * skydrones:model1_spawn_egg.
	 */
	private static ResourceKey<Item> create(String path) {
		return ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath(SkyDronesMod.MOD_ID, path));
	}

	private static Item register(ResourceKey<Item> key, Function<Item.Properties, Item> factory, Item.Properties properties) {
		// The key is set on the properties before the factory runs, so the item is built with the
		// same id it is registered under.
		Item item = factory.apply(properties.setId(key));
		Registry.register(BuiltInRegistries.ITEM, key, item);
		return item;
	}

	public static void initialize() {
		// The listener appends the five eggs in this order, each visible both in the spawn eggs
		// tab and in creative search.
		CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.SPAWN_EGGS).register(output -> {
			output.accept(new ItemStack(MODEL1_SPAWN_EGG), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
			output.accept(new ItemStack(MODEL2_SPAWN_EGG), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
			output.accept(new ItemStack(MODEL_A_SPAWN_EGG), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
			output.accept(new ItemStack(BIG_DRONE_SPAWN_EGG), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
			output.accept(new ItemStack(MODEL3_SPAWN_EGG), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
		});
	}
}
