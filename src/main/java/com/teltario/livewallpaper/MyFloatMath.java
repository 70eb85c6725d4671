/*
 * Float helpers for angle conversion, angle wrapping and clamping.
 */
package com.teltario.livewallpaper;

public class MyFloatMath {

	// -----------------------------------------
	// Constants
	// -----------------------------------------

	static final float PI = 3.1415927f;

	// -----------------------------------------
	// Functions
	// -----------------------------------------

	static float toRadians(float angdeg) {
		return angdeg / 180.0f * PI;
	}

	static float toDegrees(float angrad) {
		return (180.0f * angrad / PI);
	}

	/**
	 * Java's % keeps the sign, so negatives get 360 added. The range is (0, 360]: -90 gives 270,
	 * and both 0 and 720 give 360.
	 */
	static final float normalizedDegree(float deg) {
		float angle = deg % 360.f;
		if (angle > 0f) {
			return angle;
		}
		return 360f + angle;
	}

	/**
	 * Signed shortest turn in (-180, 180]: to 10, from 350 gives 20; to 350, from 10 gives -20.
	 */
	static final float getCircleDegreeDiffer(float to, float from) {
		float angle = normalizedDegree(to - from);
		if (angle <= 180) {
			return angle;
		} else {
			return angle - 360f;
		}
	}

	static final float bound(float value, float min, float max) {
		return value < min ? min : value > max ? max : value;
	}

	/**
	 * Scales value by factor, then clamps the magnitude to [min, max] with the sign of value. A
	 * zero value counts as positive, so it returns min.
	 */
	static float getAppropriateIncValue(float value, float max, float min,
			float factor) {
		float ret = value * factor;
		if (value >= 0) {
			if (ret > max) {
				ret = max;
			} else if (ret < min) {
				ret = min;
			}
		} else {
			if (ret < -max) {
				ret = -max;
			} else if (ret > -min) {
				ret = -min;
			}
		}
		return ret;
	}

	static int bound(int value, int min, int max) {
		return value < min ? min : value > max ? max : value;
	}
}
