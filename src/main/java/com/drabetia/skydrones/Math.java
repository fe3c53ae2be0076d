package com.drabetia.skydrones;

/**
 * Float helpers for the drone models and entities. Files that import it shadow java.lang.Math.
 */
public final class Math {
	private Math() {
	}

	public static float sin(float radians) {
		return (float) java.lang.Math.sin(radians);
	}

	public static float cos(float radians) {
		return (float) java.lang.Math.cos(radians);
	}

	public static float clamp(float value, float min, float max) {
		return value < min ? min : java.lang.Math.min(value, max);
	}

	/**
	 * The same angle in [-180, 180).
	 */
	public static float wrapDegrees(float degrees) {
		float wrapped = degrees % 360.0F;
		if (wrapped >= 180.0F) {
			wrapped -= 360.0F;
		}
		if (wrapped < -180.0F) {
			wrapped += 360.0F;
		}
		return wrapped;
	}
}
