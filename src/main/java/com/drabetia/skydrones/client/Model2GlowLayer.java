/*
 * Overlays model2_drone_glow.png on the Model2DroneModel through the vanilla eyes layer, which
 * draws it at full brightness regardless of light.
 */
package com.drabetia.skydrones.client;

import com.drabetia.skydrones.SkyDronesMod;

import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public final class Model2GlowLayer extends EyesLayer<DroneRenderState, Model2DroneModel> {
	/**
	 * Static, so one render type serves every instance of this layer.
	 */
	private static final RenderType GLOW = RenderTypes.eyes(
		Identifier.fromNamespaceAndPath(SkyDronesMod.MOD_ID, "textures/entity/model2_drone_glow.png"));

	public Model2GlowLayer(RenderLayerParent<DroneRenderState, Model2DroneModel> parent) {
		super(parent);
	}

	@Override
	public RenderType renderType() {
		return GLOW;
	}
}
