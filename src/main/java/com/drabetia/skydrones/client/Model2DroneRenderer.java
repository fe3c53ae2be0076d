/*
 * Renders Model2DroneEntity using the MODEL2_DRONE layer, a 0.78 shadow radius and
 * Model2GlowLayer; each frame the entity's charge, combat, scan and motor values go into a
 * DroneRenderState after MobRenderer has filled the base fields.
 */
package com.drabetia.skydrones.client;

import com.drabetia.skydrones.SkyDronesMod;
import com.drabetia.skydrones.entity.Model2DroneEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.Identifier;

public final class Model2DroneRenderer extends MobRenderer<Model2DroneEntity, DroneRenderState, Model2DroneModel> {
	private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath(SkyDronesMod.MOD_ID, "textures/entity/model2_drone.png");

	public Model2DroneRenderer(EntityRendererProvider.Context context) {
		super(context, new Model2DroneModel(context.bakeLayer(DroneModelLayers.MODEL2_DRONE)), 0.78F);
		this.addLayer(new Model2GlowLayer(this));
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
	public void extractRenderState(Model2DroneEntity entity, DroneRenderState state, float partialTick) {
		// The superclass call comes first so the base living-entity fields are set before the
		// drone fields are added.
		super.extractRenderState(entity, state, partialTick);
		state.chargeProgress = entity.getChargeProgress() / 100.0F;
		state.combatActive = entity.isCombatActive();
		state.scanning = entity.isScanning();
		state.scanMode = entity.getScanMode();
		state.scanLength = entity.getScanLength();
		int scanTicks = entity.getScanTicks();
		// Any scan tick count of 3 or more gives full strength 1; a count of 0, or a negative one,
		// gives 0.
		state.scanStrength = scanTicks <= 0 ? 0.0F : Math.min(1.0F, scanTicks / 3.0F);
		state.motorStateMask = entity.getMotorStateMask();
	}
}
