/*
 * Each constant holds a function that turns a collection of numbers into one double. MIN, MAX and
 * MEAN pass the work to the MathUtils helpers. MEDIAN sorts a copy of the values. For an empty
 * collection, MIN gives positive infinity and MAX gives negative infinity. MEAN gives NaN because
 * it divides 0.0 by 0, and MEDIAN returns NaN explicitly.
 */
package org.solmerio.lib.commons.math;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/** Ways to condense numbers into one. */
public enum EAggregationStrategy {

	/** The smallest value. */
	MIN(values -> MathUtils.min(values)),

	/** The largest value. */
	MAX(values -> MathUtils.max(values)),

	/** The arithmetic mean. */
	MEAN(values -> MathUtils.sum(values) / values.size()),

	/** The median (the mean of the two middle values for an even count). */
	MEDIAN(values -> {
		// Empty input has to be handled before sorted.get is called, which would otherwise throw.
		if (values.isEmpty()) {
			return Double.NaN;
		}
		// Converting to double before sorting lets mixed Number subtypes compare, and it leaves
		// the caller's collection untouched.
		List<Double> sorted = values.stream().map(Number::doubleValue).sorted().collect(Collectors.toList());
		int middle = sorted.size() / 2;
		if (sorted.size() % 2 == 0) {
			// For [3, 1, 2, 4], the sorted list is 1, 2, 3, 4 and middle is 2, so the median is (2
			// + 3) / 2 = 2.5.
			return (sorted.get(middle - 1) + sorted.get(middle)) / 2;
		}
		return sorted.get(middle);
	});

	/** Condenses the numbers. */
	private final IAggregator aggregator;

	EAggregationStrategy(IAggregator aggregator) {
		this.aggregator = aggregator;
	}

	/** Returns the aggregator. */
	public IAggregator getAggregator() {
		return aggregator;
	}

	/** Condenses numbers into one. */
	public interface IAggregator {

		/** Returns the aggregate of the values (NaN or an infinity for no values). */
		double aggregate(Collection<? extends Number> values);
	}
}
