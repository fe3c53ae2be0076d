/*
 * Puts the model_a glow texture over the ModelADroneModel using the vanilla eyes layer, which
 * draws it at full brightness regardless of light.
 */
package com.drabetia.skydrones.client;

import com.drabetia.skydrones.SkyDronesMod;

import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public final class ModelAGlowLayer extends EyesLayer<DroneRenderState, ModelADroneModel> {
	/**
	 * One shared render type, built when the class loads.
	 */
	private static final RenderType GLOW = RenderTypes.eyes(
		Identifier.fromNamespaceAndPath(SkyDronesMod.MOD_ID, "textures/entity/model_a_drone_glow.png"));

	public ModelAGlowLayer(RenderLayerParent<DroneRenderState, ModelADroneModel> parent) {
		super(parent);
	}

	@Override
	public RenderType renderType() {
		return GLOW;
	}
}
