// Plain stand-in for the game, written from the mod's calls; not Minecraft or Fabric code.
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState extends EntityRenderState {
	/** Pitch in degrees; positive looks down. */
	public float xRot;

	public LivingEntityRenderState() {
	}
}
