/*
 * Computes the minimum, maximum and sum of any Number collection by converting each element to
 * double, so mixed types like Integer and Long can be combined.
 */
package org.solmerio.lib.commons.math;

import java.util.Collection;

/** Helpers for numbers. */
public class MathUtils {

	/** Returns the smallest of the values, or positive infinity if there are none. */
	public static double min(Collection<? extends Number> values) {
		// On empty input, min returns positive infinity and max returns negative infinity, each
		// the neutral value for its comparison. Sum returns 0.0.
		return values.stream().mapToDouble(Number::doubleValue).min().orElse(Double.POSITIVE_INFINITY);
	}

	/** Returns the largest of the values, or negative infinity if there are none. */
	public static double max(Collection<? extends Number> values) {
		return values.stream().mapToDouble(Number::doubleValue).max().orElse(Double.NEGATIVE_INFINITY);
	}

	/** Returns the sum of the values. */
	public static double sum(Collection<? extends Number> values) {
		return values.stream().mapToDouble(Number::doubleValue).sum();
	}
}
