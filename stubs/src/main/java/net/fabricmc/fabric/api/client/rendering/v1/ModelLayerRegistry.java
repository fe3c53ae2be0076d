// Plain stand-in for Fabric API, written from the mod's calls; not Fabric code.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;

/** Adds model layers to the ones the game loads; each location once. */
public final class ModelLayerRegistry {
	private static final Map<ModelLayerLocation, TexturedLayerDefinitionProvider> PROVIDERS = new LinkedHashMap<>();

	private ModelLayerRegistry() {
	}

	public static void registerModelLayer(ModelLayerLocation modelLayer, TexturedLayerDefinitionProvider provider) {
		if (PROVIDERS.putIfAbsent(modelLayer, provider) != null) {
			throw new IllegalArgumentException("Model layer " + modelLayer + " is already registered");
		}
	}

	/** Stand-in only: loads the models, one layer definition per registered location. */
	public static Map<ModelLayerLocation, LayerDefinition> createLayerDefinitions() {
		Map<ModelLayerLocation, LayerDefinition> layers = new LinkedHashMap<>();
		PROVIDERS.forEach((location, provider) -> layers.put(location, provider.createLayerDefinition()));
		return layers;
	}

	@FunctionalInterface
	public interface TexturedLayerDefinitionProvider {
		LayerDefinition createLayerDefinition();
	}
}
