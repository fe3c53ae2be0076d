// Plain stand-in for the game, written from the mod's calls; not Minecraft or Fabric code.
package net.minecraft.client.model.geom;

import net.minecraft.resources.Identifier;

/** The key of a registered layer definition; value equality. */
public record ModelLayerLocation(Identifier model, String layer) {
	@Override
	public String toString() {
		return model + "#" + layer;
	}
}
