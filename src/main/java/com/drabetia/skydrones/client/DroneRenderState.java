/*
 * Per-frame snapshot that all five drone renderers fill from the entity in extractRenderState;
 * charge and scan strength are stored as fractions.
 */
package com.drabetia.skydrones.client;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public final class DroneRenderState extends LivingEntityRenderState {
	public float chargeProgress;
	public boolean combatActive;
	public int motorStateMask;
	public boolean scanning;
	public int scanMode;
	public float scanLength;
	public float scanStrength;
}
