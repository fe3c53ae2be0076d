// Plain stand-in for the game, written from the mod's calls; not Minecraft or Fabric code.
package net.minecraft.client.model;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

/** A model over a baked part tree, posed from a render state. */
public abstract class EntityModel<T extends EntityRenderState> {
	private final ModelPart root;
	private final List<ModelPart> allParts;

	protected EntityModel(ModelPart root) {
		this.root = root;
		this.allParts = root.getAllParts().toList();
	}

	public final ModelPart root() {
		return root;
	}

	/** Puts every part back to its defined pose; subclasses call this first, then move parts. */
	public void setupAnim(T state) {
		for (ModelPart part : allParts) {
			part.resetPose();
		}
	}
}
