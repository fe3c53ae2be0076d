// Plain stand-in for the game, written from the mod's calls; not Minecraft or Fabric code.
package net.minecraft.client.renderer.entity.state;

/** What a renderer needs of an entity for one frame. */
public class EntityRenderState {
	/** tickCount + partialTick: the animation clock. */
	public float ageInTicks;
}
