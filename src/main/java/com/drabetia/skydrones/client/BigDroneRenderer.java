/*
 * Renders the big drone: it bakes the BIG_DRONE model layer, casts a 1.6 shadow radius and adds
 * the glow layer. Each frame it copies charge, combat, scan and motor data from the entity into a
 * DroneRenderState.
 */
package com.drabetia.skydrones.client;

import com.drabetia.skydrones.SkyDronesMod;
import com.drabetia.skydrones.entity.BigDroneEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.Identifier;

public final class BigDroneRenderer extends MobRenderer<BigDroneEntity, DroneRenderState, BigDroneModel> {
	private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath(SkyDronesMod.MOD_ID, "textures/entity/big_drone.png");

	public BigDroneRenderer(EntityRendererProvider.Context context) {
		super(context, new BigDroneModel(context.bakeLayer(DroneModelLayers.BIG_DRONE)), 1.6F);
		this.addLayer(new BigDroneGlowLayer(this));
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
	public void extractRenderState(BigDroneEntity entity, DroneRenderState state, float partialTick) {
		super.extractRenderState(entity, state, partialTick);
		// Scales charge progress to a fraction, so a value of 50 becomes 0.5.
		state.chargeProgress = entity.getChargeProgress() / 100.0F;
		state.combatActive = entity.isCombatActive();
		state.scanning = entity.isScanning();
		state.scanMode = entity.getScanMode();
		state.scanLength = entity.getScanLength();
		int scanTicks = entity.getScanTicks();
		// Fades the scan in over three ticks: 0 or fewer gives 0, 1 gives about 0.33, 2 about
		// 0.67, and 3 or more is capped at 1.
		state.scanStrength = scanTicks <= 0 ? 0.0F : Math.min(1.0F, scanTicks / 3.0F);
		state.motorStateMask = entity.getMotorStateMask();
	}
}
