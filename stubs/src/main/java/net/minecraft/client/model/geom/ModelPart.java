// Plain stand-in for the game, written from the mod's calls; not Minecraft or Fabric code.
package net.minecraft.client.model.geom;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Stream;

/**
 * A baked part: its cubes, its named children and a pose that setupAnim changes. resetPose puts
 * the pose back to the one of the layer definition; visible is not part of the pose.
 */
public final class ModelPart {
	public float x, y, z;
	public float xRot, yRot, zRot;
	public float xScale = 1.0F, yScale = 1.0F, zScale = 1.0F;
	public boolean visible = true;

	private final List<Cube> cubes;
	private final Map<String, ModelPart> children;
	private PartPose initialPose = PartPose.ZERO;

	public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
		this.cubes = List.copyOf(cubes);
		this.children = Collections.unmodifiableMap(children);
	}

	/** The child of that name; throws NoSuchElementException when there is none. */
	public ModelPart getChild(String name) {
		ModelPart child = children.get(name);
		if (child == null) {
			throw new NoSuchElementException("Can't find part " + name);
		}
		return child;
	}

	public Map<String, ModelPart> children() {
		return children;
	}

	public List<Cube> cubes() {
		return cubes;
	}

	/** This part and every part below it. */
	public Stream<ModelPart> getAllParts() {
		return Stream.concat(Stream.of(this), children.values().stream().flatMap(ModelPart::getAllParts));
	}

	public void setInitialPose(PartPose pose) {
		this.initialPose = pose;
		loadPose(pose);
	}

	public void loadPose(PartPose pose) {
		x = pose.x();
		y = pose.y();
		z = pose.z();
		xRot = pose.xRot();
		yRot = pose.yRot();
		zRot = pose.zRot();
		xScale = pose.xScale();
		yScale = pose.yScale();
		zScale = pose.zScale();
	}

	public void resetPose() {
		loadPose(initialPose);
	}

	/** One box: texture offset, corner and size in model units. */
	public record Cube(int u, int v, float x, float y, float z, float width, float height, float depth) {
	}
}
