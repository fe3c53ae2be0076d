// Plain stand-in for Fabric API, written from the mod's calls; not Fabric code.
package net.fabricmc.fabric.api.client.particle.v1;

import net.minecraft.client.particle.SpriteSet;

public interface FabricSpriteSet extends SpriteSet {
}
