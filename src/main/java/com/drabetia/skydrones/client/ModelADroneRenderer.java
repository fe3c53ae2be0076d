/*
 * Renders ModelADroneEntity with the MODEL_A_DRONE layer, a 0.72 shadow radius and
 * ModelAGlowLayer; each frame it copies the entity's charge, combat and scan values into a
 * DroneRenderState after the base fields are filled.
 */
package com.drabetia.skydrones.client;

import com.drabetia.skydrones.SkyDronesMod;
import com.drabetia.skydrones.entity.ModelADroneEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.Identifier;

public final class ModelADroneRenderer extends MobRenderer<ModelADroneEntity, DroneRenderState, ModelADroneModel> {
	private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath(SkyDronesMod.MOD_ID, "textures/entity/model_a_drone.png");

	public ModelADroneRenderer(EntityRendererProvider.Context context) {
		super(context, new ModelADroneModel(context.bakeLayer(DroneModelLayers.MODEL_A_DRONE)), 0.72F);
		this.addLayer(new ModelAGlowLayer(this));
	}

	@Override
	public DroneRenderState createRenderState() {
		return new DroneRenderState();
	}

	@Override
	public Identifier getTextureLocation(DroneRenderState state) {
		return TEXTURE;
	}

	@Override
	public void extractRenderState(ModelADroneEntity entity, DroneRenderState state, float partialTick) {
		super.extractRenderState(entity, state, partialTick);
		// Charge becomes a fraction, so 100 maps to 1.0.
		state.chargeProgress = entity.getChargeProgress() / 100.0F;
		state.combatActive = entity.isCombatActive();
		state.scanning = entity.isScanning();
		state.scanMode = entity.getScanMode();
		state.scanLength = entity.getScanLength();
		int scanTicks = entity.getScanTicks();
		// Ramps from 0 to 1 over the first three scan ticks, so 1 tick gives about 0.33.
		state.scanStrength = scanTicks <= 0 ? 0.0F : Math.min(1.0F, scanTicks / 3.0F);
	}
}
