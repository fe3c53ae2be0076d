// Plain stand-in for the game, written from the mod's calls; not Minecraft or Fabric code.
package net.minecraft.client.renderer.entity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.ModelLayerRegistry;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * The render step for one entity, minus the drawing: the registered renderer fills a render state,
 * the model is posed from it, every texture is looked up, and the cubes that would be drawn are
 * counted. Make it after the client entrypoint ran: making it is the client's resource load, which
 * makes each particle provider with its sprites; the layer definitions are loaded on first use.
 */
public final class EntityRenderDispatcher {
	private final Map<ParticleType<?>, ParticleProvider<?>> particleProviders = ParticleProviderRegistry.createProviders();
	private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();
	private EntityRendererProvider.Context context;

	/** The particle provider of each type that has one, made with its sprites. */
	public Map<ParticleType<?>, ParticleProvider<?>> particleProviders() {
		return particleProviders;
	}

	/** The renderer of the entity's type, built once from its registered factory. */
	public EntityRenderer<?, ?> getRenderer(Entity entity) {
		EntityType<?> type = entity.getType();
		EntityRenderer<?, ?> renderer = renderers.get(type);
		if (renderer == null) {
			EntityRendererProvider<?> provider = EntityRendererRegistry.get(type);
			if (provider == null) {
				throw new IllegalStateException("No renderer registered for " + type);
			}
			if (context == null) {
				context = new EntityRendererProvider.Context(ModelLayerRegistry.createLayerDefinitions());
			}
			renderer = provider.create(context);
			renderers.put(type, renderer);
		}
		return renderer;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public RenderResult render(Entity entity, float partialTick) {
		LivingEntityRenderer renderer = (LivingEntityRenderer) getRenderer(entity);
		LivingEntityRenderState state = (LivingEntityRenderState) renderer.createRenderState();
		renderer.extractRenderState(entity, state, partialTick);
		EntityModel model = renderer.getModel();
		model.setupAnim(state);

		Identifier texture = requireTexture(renderer.getTextureLocation(state));
		List<Identifier> layerTextures = new ArrayList<>();
		for (Object layer : renderer.layers) {
			if (layer instanceof EyesLayer<?, ?> eyes) {
				layerTextures.add(requireTexture(eyes.renderType().texture()));
			}
		}
		return new RenderResult(renderer, texture, layerTextures, state, countVisibleCubes(model.root()));
	}

	/** A texture is the classpath resource assets/<namespace>/<path>; a missing one is an error. */
	private static Identifier requireTexture(Identifier texture) {
		String resource = "assets/" + texture.getNamespace() + "/" + texture.getPath();
		if (EntityRenderDispatcher.class.getClassLoader().getResource(resource) == null) {
			throw new IllegalStateException("Missing texture " + texture + " (" + resource + ")");
		}
		return texture;
	}

	/** A hidden part, or one scaled to zero on an axis, hides its children too. */
	private static int countVisibleCubes(ModelPart part) {
		if (!part.visible || part.xScale == 0.0F || part.yScale == 0.0F || part.zScale == 0.0F) {
			return 0;
		}
		int count = part.cubes().size();
		for (ModelPart child : part.children().values()) {
			count += countVisibleCubes(child);
		}
		return count;
	}

	/** What one render step produced; layerTextures are the textures of the layers, in order. */
	public record RenderResult(EntityRenderer<?, ?> renderer, Identifier texture, List<Identifier> layerTextures,
		EntityRenderState state, int visibleCubes) {
		/** The render state's public fields by name, base class fields first. */
		public Map<String, Object> stateFields() {
			Map<String, Object> fields = new LinkedHashMap<>();
			List<Class<?>> classes = new ArrayList<>();
			for (Class<?> c = state.getClass(); c != Object.class; c = c.getSuperclass()) {
				classes.add(0, c);
			}
			for (Class<?> c : classes) {
				for (Field field : c.getDeclaredFields()) {
					if (java.lang.reflect.Modifier.isPublic(field.getModifiers()) && !java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
						try {
							fields.put(field.getName(), field.get(state));
						} catch (IllegalAccessException e) {
							throw new IllegalStateException(e);
						}
					}
				}
			}
			return fields;
		}
	}
}
