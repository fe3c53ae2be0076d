// Plain stand-in for the game's class, written from the mod's calls; not Minecraft code.
package net.minecraft.world.phys;

/** An immutable 3D vector; value equality. */
public class Vec3 {
	public static final Vec3 ZERO = new Vec3(0.0D, 0.0D, 0.0D);

	public final double x, y, z;

	public Vec3(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Only basic arithmetic here, while the game's Vec3 also offers cross, lerp, xRot, yRot and
	 * more.
	 */
	public Vec3 add(Vec3 v) { return new Vec3(x + v.x, y + v.y, z + v.z); }
	public Vec3 add(double dx, double dy, double dz) { return new Vec3(x + dx, y + dy, z + dz); }
	public Vec3 subtract(Vec3 v) { return new Vec3(x - v.x, y - v.y, z - v.z); }
	public Vec3 scale(double f) { return new Vec3(x * f, y * f, z * f); }

	/** ZERO for a near-zero vector instead of NaN. */
	public Vec3 normalize() {
		double len = length();
		return len < 1.0E-5D ? ZERO : new Vec3(x / len, y / len, z / len);
	}

	public double length() { return Math.sqrt(lengthSqr()); }
	public double lengthSqr() { return x * x + y * y + z * z; }
	public double horizontalDistanceSqr() { return x * x + z * z; }
	public double dot(Vec3 v) { return x * v.x + y * v.y + z * v.z; }

	public double distanceToSqr(Vec3 v) {
		double dx = v.x - x, dy = v.y - y, dz = v.z - z;
		return dx * dx + dy * dy + dz * dz;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Vec3 v && Double.compare(v.x, x) == 0 && Double.compare(v.y, y) == 0 && Double.compare(v.z, z) == 0;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(x) * 31 * 31 + Double.hashCode(y) * 31 + Double.hashCode(z);
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ", " + z + ")";
	}
}
