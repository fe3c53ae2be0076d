// Plain stand-in for the game's class, written from the mod's calls; not Minecraft code.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** A block ray request from one point to another. */
public class ClipContext {
	private final Vec3 from;
	private final Vec3 to;
	private final Block block;
	private final Fluid fluid;
	private final Entity entity;

	public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
		this.from = from;
		this.to = to;
		this.block = block;
		this.fluid = fluid;
		this.entity = entity;
	}

	public Vec3 getFrom() { return from; }
	public Vec3 getTo() { return to; }
	public Block block() { return block; }
	public Fluid fluid() { return fluid; }
	public Entity entity() { return entity; }

	/** Which block shapes stop the ray: COLLIDER means collision shapes (full cubes here; plants have none). */
	public enum Block {
		COLLIDER
	}

	/** Which fluids stop the ray: NONE ignores them. */
	public enum Fluid {
		NONE
	}
}
