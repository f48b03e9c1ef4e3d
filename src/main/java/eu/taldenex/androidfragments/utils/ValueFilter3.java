package eu.taldenex.androidfragments.utils;

/**
 * Three-axis filter that can take gravity out of accelerometer values. A low-pass estimate of
 * gravity is kept up on every sample, so switching filtering on needs no warm-up.
 */
public class ValueFilter3 {

	private static final float ALPHA = 0.8f;

	private final float[] gravity = new float[3];
	private boolean filtering;

	public void setFiltering(boolean removeGravity) {
		this.filtering = removeGravity;
	}

	public float[] filter(float x, float y, float z) {
		float[] values = {x, y, z};
		for (int i = 0; i < values.length; i++) {
			gravity[i] = ALPHA * gravity[i] + (1 - ALPHA) * values[i];
			if (filtering) {
				values[i] -= gravity[i];
			}
		}
		return values;
	}
}
