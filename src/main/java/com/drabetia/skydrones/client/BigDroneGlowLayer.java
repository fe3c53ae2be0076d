/*
 * Draws the big drone's glow texture over its model through the vanilla eyes layer, which renders
 * that texture at full brightness whatever the surrounding light.
 */
package com.drabetia.skydrones.client;

import com.drabetia.skydrones.SkyDronesMod;

import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public final class BigDroneGlowLayer extends EyesLayer<DroneRenderState, BigDroneModel> {
	/**
	 * Built once for the class and shared by every instance.
	 */
	private static final RenderType GLOW = RenderTypes.eyes(
		Identifier.fromNamespaceAndPath(SkyDronesMod.MOD_ID, "textures/entity/big_drone_glow.png"));

	public BigDroneGlowLayer(RenderLayerParent<DroneRenderState, BigDroneModel> parent) {
		super(parent);
	}

	@Override
	public RenderType renderType() {
		return GLOW;
	}
}
