package com.torvodor.viewer.synth.ui.common;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Number helpers for displayed values.
 */
public final class MathUtils {

	private MathUtils() {
	}

	/**
	 * Rounds half up to the given number of decimal places, e.g. 2.345 to 2 places gives 2.35.
	 * NaN and infinite values are returned unchanged.
	 */
	public static double roundDouble(double theValue, int theDecimalPlaces) {
		if (Double.isNaN(theValue) || Double.isInfinite(theValue)) {
			return theValue;
		}
		return BigDecimal.valueOf(theValue).setScale(theDecimalPlaces, RoundingMode.HALF_UP).doubleValue();
	}
}
