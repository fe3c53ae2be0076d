/*
 * Renders the spherical drone entity with the SPHERICAL_DRONE layer, a 0.62 shadow radius and the
 * spherical glow layer. Each frame MobRenderer first fills the standard living-entity state, then
 * charge, combat, scan and motor values are copied into the shared DroneRenderState.
 */
package com.drabetia.skydrones.client;

import com.drabetia.skydrones.SkyDronesMod;
import com.drabetia.skydrones.entity.SphericalDroneEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.Identifier;

public final class DroneRenderer extends MobRenderer<SphericalDroneEntity, DroneRenderState, DroneModel> {
	private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath(SkyDronesMod.MOD_ID, "textures/entity/spherical_drone.png");

	public DroneRenderer(EntityRendererProvider.Context context) {
		super(context, new DroneModel(context.bakeLayer(DroneModelLayers.SPHERICAL_DRONE)), 0.62F);
		this.addLayer(new DroneGlowLayer(this));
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
	public void extractRenderState(SphericalDroneEntity entity, DroneRenderState state, float partialTick) {
		super.extractRenderState(entity, state, partialTick);
		// Charge is divided by 100, so a charge of 25 is stored as 0.25.
		state.chargeProgress = entity.getChargeProgress() / 100.0F;
		state.combatActive = entity.isCombatActive();
		state.scanning = entity.isScanning();
		state.scanMode = entity.getScanMode();
		state.scanLength = entity.getScanLength();
		int scanTicks = entity.getScanTicks();
		// Scan strength ramps over the first three scan ticks and then holds at 1; at 2 ticks it
		// is 2 / 3, about 0.67.
		state.scanStrength = scanTicks <= 0 ? 0.0F : Math.min(1.0F, scanTicks / 3.0F);
		state.motorStateMask = entity.getMotorStateMask();
	}
}
