// Plain stand-in for the game, written from the mod's calls; not Minecraft or Fabric code.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

/** How a layer is drawn, and with which texture. Needs no GPU. */
public final class RenderType {
	private final String name;
	private final Identifier texture;

	RenderType(String name, Identifier texture) {
		this.name = name;
		this.texture = texture;
	}

	public Identifier texture() {
		return texture;
	}

	@Override
	public String toString() {
		return name + "(" + texture + ")";
	}
}
