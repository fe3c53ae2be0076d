/*
 * Adds the model3 glow texture on top of the Model3DroneModel through the vanilla eyes layer, so
 * it renders at full brightness in any light.
 */
package com.drabetia.skydrones.client;

import com.drabetia.skydrones.SkyDronesMod;

import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public final class Model3GlowLayer extends EyesLayer<DroneRenderState, Model3DroneModel> {
	/**
	 * Made once for the class and reused by every layer instance.
	 */
	private static final RenderType GLOW = RenderTypes.eyes(
		Identifier.fromNamespaceAndPath(SkyDronesMod.MOD_ID, "textures/entity/model3_drone_glow.png"));

	public Model3GlowLayer(RenderLayerParent<DroneRenderState, Model3DroneModel> parent) {
		super(parent);
	}

	@Override
	public RenderType renderType() {
		return GLOW;
	}
}
