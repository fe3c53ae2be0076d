// Plain stand-in for the game, written from the mod's calls; not Minecraft or Fabric code.
package net.minecraft.client.particle;

import net.minecraft.core.particles.SimpleParticleType;

public class FlameParticle {
	public static class Provider implements ParticleProvider<SimpleParticleType> {
		private final SpriteSet sprites;

		public Provider(SpriteSet sprites) {
			this.sprites = sprites;
		}

		/** Stand-in only: the sprites it was made with. */
		public SpriteSet sprites() {
			return sprites;
		}
	}
}
