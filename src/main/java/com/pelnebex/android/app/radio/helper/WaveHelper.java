/*
 * Holds one linear scaling function.
 */
package com.pelnebex.android.app.radio.helper;

/**
 * Helpers for drawing wave forms.
 */
public class WaveHelper {
	/**
	 * Maps value linearly from fromLow..fromHigh onto toLow..toHigh.
	 */
	public static float map2range(float value, float fromLow, float fromHigh, float toLow, float toHigh) {
		// map2range(5, 0, 10, 100, 200) gives 100 + 5 * 100 / 10 = 150; inputs outside the source
		// range extrapolate.
		return toLow + (value - fromLow) * (toHigh - toLow) / (fromHigh - fromLow);
	}
}
