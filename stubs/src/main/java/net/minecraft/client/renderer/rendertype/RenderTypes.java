// Plain stand-in for the game, written from the mod's calls; not Minecraft or Fabric code.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public final class RenderTypes {
	private RenderTypes() {
	}

	/** Full-bright overlay with that texture. */
	public static RenderType eyes(Identifier texture) {
		return new RenderType("eyes", texture);
	}
}
