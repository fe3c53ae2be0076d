// Plain stand-in for the game's class, written from the mod's calls; not Minecraft code.
package net.minecraft.core;

/** An immutable block position; value equality. */
public class BlockPos {
	private final int x, y, z;

	public BlockPos(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public static BlockPos containing(double x, double y, double z) {
		return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
	}

	public int getX() { return x; }
	public int getY() { return y; }
	public int getZ() { return z; }

	public BlockPos above() { return new BlockPos(x, y + 1, z); }
	public BlockPos above(int n) { return new BlockPos(x, y + n, z); }
	public BlockPos below() { return new BlockPos(x, y - 1, z); }
	public BlockPos offset(int dx, int dy, int dz) { return new BlockPos(x + dx, y + dy, z + dz); }
	public BlockPos immutable() { return this; }

	@Override
	public boolean equals(Object o) {
		return o instanceof BlockPos p && p.x == x && p.y == y && p.z == z;
	}

	@Override
	public int hashCode() {
		// Mixes the coordinates with other factors than the game's Vec3i hash, so hashed sets and
		// maps of positions may iterate in another order than in the game.
		return (x * 73856093) ^ (y * 19349663) ^ (z * 83492791);
	}

	@Override
	public String toString() {
		return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}";
	}
}
