/*
 * Lists the kinds of metric values, each with the value an element gets when it has none of its
 * own: zero as a double for numbers, zero as a long for timestamps, and null for assessments and
 * counter sets.
 */
package org.solmerio.engine.index.shared;

/** The kinds of values a metric of the metric schema holds. */
public enum EMetricValueType {

	/** A number, stored as a double. */
	NUMERIC(0.0),

	/** A traffic-light assessment: counts per color. */
	ASSESSMENT(null),

	/** A point in time in milliseconds, stored as a long. */
	TIMESTAMP(0L),

	/** Counts per key. */
	COUNTER_SET(null);

	/** The value of an element that has none of its own. */
	private final Object defaultValue;

	EMetricValueType(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	/** Returns the value of an element that has none of its own (null where there is none). */
	public Object getDefaultValue() {
		// The boxed type matters to callers: NUMERIC yields a Double and TIMESTAMP yields a Long,
		// so the two zeros are not interchangeable.
		return defaultValue;
	}
}
