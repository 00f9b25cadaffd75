/*
 * Holds one row of a metric distribution: a range of the principal metric and one value per
 * metric, added through addValue. Only the position in the list ties a value to its metric, so
 * values must be added in the order of the metrics.
 */
package org.solmerio.engine.service.shared.data;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.math.Range;

import com.fasterxml.jackson.annotation.JsonProperty;

/** One row of a metric distribution: a range of the principal metric and the sums of the metrics in it. */
public class MetricDistributionEntry {

	/** The range of the principal metric. */
	@JsonProperty("range")
	private final Range range;

	/** The sums of the metrics of the elements in the range, in the order of the metrics. */
	@JsonProperty("values")
	private final List<Double> values = new ArrayList<>();

	/** Constructor. */
	public MetricDistributionEntry(Range range) {
		this.range = range;
	}

	/** Appends the value of the next metric. */
	public void addValue(Double value) {
		values.add(value);
	}

	/** Returns the range of the principal metric. */
	public Range getRange() {
		return range;
	}

	/** Returns the values, in the order of the metrics. */
	public List<Double> getValues() {
		// Returns the live list, so changes made by the caller alter the row.
		return values;
	}
}
