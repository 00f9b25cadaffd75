/*
 * Holds the change of one row of a metric distribution. createDeltaFor subtracts the values of a
 * start entry from those of an end entry, position by position, and keeps the range of the end
 * entry.
 */
package org.solmerio.engine.service.shared.data;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.math.Range;

import com.fasterxml.jackson.annotation.JsonProperty;

/** The change of one row of a metric distribution between two commits. */
public class MetricDistributionDelta {

	/** The range of the principal metric. */
	@JsonProperty("range")
	private final Range range;

	/** The differences (end minus start) of the values, in the order of the metrics. */
	@JsonProperty("deltas")
	private final List<Double> deltas;

	/** Constructor. */
	private MetricDistributionDelta(Range range, List<Double> deltas) {
		this.range = range;
		this.deltas = deltas;
	}

	/** Returns the delta from the start entry to the end entry of the same range. */
	public static MetricDistributionDelta createDeltaFor(MetricDistributionEntry start, MetricDistributionEntry end) {
		List<Double> deltas = new ArrayList<>();
		// The end entry decides the count. Start needs at least as many values, or get throws
		// IndexOutOfBoundsException. Example: start [3.0, 10.0] and end [5.0, 7.0] give [2.0,
		// -3.0].
		for (int i = 0; i < end.getValues().size(); i++) {
			deltas.add(end.getValues().get(i) - start.getValues().get(i));
		}
		return new MetricDistributionDelta(end.getRange(), deltas);
	}
}
