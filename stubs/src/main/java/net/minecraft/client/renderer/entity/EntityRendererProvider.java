// Plain stand-in for the game, written from the mod's calls; not Minecraft or Fabric code.
package net.minecraft.client.renderer.entity;

import java.util.Map;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.world.entity.Entity;

/** Builds the renderer of one entity type. */
@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
	EntityRenderer<T, ?> create(EntityRendererProvider.Context context);

	/** What a renderer is built with: here, the loaded layer definitions. */
	class Context {
		private final Map<ModelLayerLocation, LayerDefinition> layers;

		public Context(Map<ModelLayerLocation, LayerDefinition> layers) {
			this.layers = Map.copyOf(layers);
		}

		/** A fresh part tree of that layer; throws IllegalArgumentException for an unknown one. */
		public ModelPart bakeLayer(ModelLayerLocation layer) {
			LayerDefinition definition = layers.get(layer);
			if (definition == null) {
				throw new IllegalArgumentException("No model for layer " + layer);
			}
			return definition.bakeRoot();
		}
	}
}
