/*
 * Renders Model3DroneEntity with a Model3DroneModel, a 0.32 shadow radius and Model3GlowLayer, and
 * copies charge, combat, scan and motor data from the entity into a DroneRenderState every frame.
 */
package com.drabetia.skydrones.client;

import com.drabetia.skydrones.SkyDronesMod;
import com.drabetia.skydrones.entity.Model3DroneEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.Identifier;

public final class Model3DroneRenderer extends MobRenderer<Model3DroneEntity, DroneRenderState, Model3DroneModel> {
	private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath(SkyDronesMod.MOD_ID, "textures/entity/model3_drone.png");

	public Model3DroneRenderer(EntityRendererProvider.Context context) {
		// The model is baked from the SPHERICAL_DRONE layer; DroneModelLayers defines no separate
		// location for this drone.
		super(context, new Model3DroneModel(context.bakeLayer(DroneModelLayers.SPHERICAL_DRONE)), 0.32F);
		this.addLayer(new Model3GlowLayer(this));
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
	public void extractRenderState(Model3DroneEntity entity, DroneRenderState state, float partialTick) {
		super.extractRenderState(entity, state, partialTick);
		// Stores charge as a fraction of 100, so 80 becomes 0.8.
		state.chargeProgress = entity.getChargeProgress() / 100.0F;
		state.combatActive = entity.isCombatActive();
		state.scanning = entity.isScanning();
		state.scanMode = entity.getScanMode();
		state.scanLength = entity.getScanLength();
		int scanTicks = entity.getScanTicks();
		// Clamped ramp: scanTicks divided by 3 and limited to 1, or 0 when the count is not
		// positive.
		state.scanStrength = scanTicks <= 0 ? 0.0F : Math.min(1.0F, scanTicks / 3.0F);
		state.motorStateMask = entity.getMotorStateMask();
	}
}
