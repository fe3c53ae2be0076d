/*
 * Names the model layers for four drone models and binds each to the method that builds its body
 * geometry, so renderers can bake them by location. register must run before any renderer calls
 * bakeLayer, and the client initializer calls it before registering renderers.
 */
package com.drabetia.skydrones.client;

import com.drabetia.skydrones.SkyDronesMod;

import net.fabricmc.fabric.api.client.rendering.v1.ModelLayerRegistry;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.resources.Identifier;

public final class DroneModelLayers {
	/**
	 * Each location pairs a skydrones id with the layer name main.
	 */
	public static final ModelLayerLocation SPHERICAL_DRONE = new ModelLayerLocation(
		Identifier.fromNamespaceAndPath(SkyDronesMod.MOD_ID, "spherical_drone"), "main");
	public static final ModelLayerLocation MODEL2_DRONE = new ModelLayerLocation(
		Identifier.fromNamespaceAndPath(SkyDronesMod.MOD_ID, "model2_drone"), "main");
	public static final ModelLayerLocation MODEL_A_DRONE = new ModelLayerLocation(
		Identifier.fromNamespaceAndPath(SkyDronesMod.MOD_ID, "model_a_drone"), "main");
	public static final ModelLayerLocation BIG_DRONE = new ModelLayerLocation(
		Identifier.fromNamespaceAndPath(SkyDronesMod.MOD_ID, "big_drone"), "main");

	private DroneModelLayers() {
	}

	/**
	 * Model3DroneModel gets no location here; its renderer bakes SPHERICAL_DRONE instead.
	 */
	public static void register() {
		ModelLayerRegistry.registerModelLayer(SPHERICAL_DRONE, DroneModel::createBodyLayer);
		ModelLayerRegistry.registerModelLayer(MODEL2_DRONE, Model2DroneModel::createBodyLayer);
		ModelLayerRegistry.registerModelLayer(MODEL_A_DRONE, ModelADroneModel::createBodyLayer);
		ModelLayerRegistry.registerModelLayer(BIG_DRONE, BigDroneModel::createBodyLayer);
	}
}
