/*
 * Holds the metric values of one resource at one timestamp as a double array whose positions
 * follow the metric schema. A second constructor converts an array of mixed objects into that
 * form.
 */
package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/** The metric values of a resource at one point in time. */
public class MetricTrendEntry {

	/** The timestamp. */
	@JsonProperty("timestamp")
	private final long timestamp;

	/** The values, in the order of the metric schema. */
	@JsonProperty("value")
	private final double[] value;

	/** Constructor. */
	public MetricTrendEntry(long timestamp, double[] value) {
		this.timestamp = timestamp;
		this.value = value;
	}

	/** Constructor for values of any number type; a value that is missing or no number (an assessment) is NaN. */
	public MetricTrendEntry(long timestamp, Object[] values) {
		// Each Number becomes its double value, and anything else, null included, becomes NaN, so
		// there is one slot per input. Example: [3, null, 2.5] gives [3.0, NaN, 2.5].
		this(timestamp, java.util.Arrays.stream(values)
				.mapToDouble(value -> value instanceof Number number ? number.doubleValue() : Double.NaN).toArray());
	}

	/** Returns the timestamp. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns the values. */
	public double[] getValue() {
		return value;
	}
}
