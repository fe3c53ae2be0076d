/*
 * Overlays the spherical drone's glow texture on its model via the vanilla eyes layer, drawn at
 * full brightness regardless of light.
 */
package com.drabetia.skydrones.client;

import com.drabetia.skydrones.SkyDronesMod;

import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public final class DroneGlowLayer extends EyesLayer<DroneRenderState, DroneModel> {
	/**
	 * Created once when the class loads and reused for every render.
	 */
	private static final RenderType GLOW = RenderTypes.eyes(
		Identifier.fromNamespaceAndPath(SkyDronesMod.MOD_ID, "textures/entity/spherical_drone_glow.png"));

	public DroneGlowLayer(RenderLayerParent<DroneRenderState, DroneModel> parent) {
		super(parent);
	}

	@Override
	public RenderType renderType() {
		return GLOW;
	}
}
