/*
 * Client entry point: registers particle providers and model layers first, then binds each of the
 * five drone entity types to its renderer constructor, which the game calls with a renderer
 * context when it builds entity renderers.
 */
package com.drabetia.skydrones.client;

import com.drabetia.skydrones.entity.ModEntities;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;

public final class SkyDronesClient implements ClientModInitializer {
	@Override
	public void onInitializeClient() {
		SkyParticlesClient.register();
		DroneModelLayers.register();
		EntityRendererRegistry.register(ModEntities.SPHERICAL_DRONE, DroneRenderer::new);
		EntityRendererRegistry.register(ModEntities.MODEL2_DRONE, Model2DroneRenderer::new);
		EntityRendererRegistry.register(ModEntities.MODEL_A_DRONE, ModelADroneRenderer::new);
		EntityRendererRegistry.register(ModEntities.BIG_DRONE, BigDroneRenderer::new);
		EntityRendererRegistry.register(ModEntities.MODEL3_DRONE, Model3DroneRenderer::new);
	}
}
