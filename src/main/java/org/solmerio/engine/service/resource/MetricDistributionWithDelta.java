/*
 * Pairs the rows of a metric distribution at the end of a range with the per-row changes since its
 * start, for JSON output. There are no getters, and Jackson reads the fields directly.
 */
package org.solmerio.engine.service.resource;

import java.util.List;

import org.solmerio.engine.service.shared.data.MetricDistributionDelta;
import org.solmerio.engine.service.shared.data.MetricDistributionEntry;

import com.fasterxml.jackson.annotation.JsonProperty;

/** A metric distribution at the end of a time range with its change since the start. */
public class MetricDistributionWithDelta {

	/** The changes of the rows. */
	@JsonProperty("deltas")
	private final List<MetricDistributionDelta> deltas;

	/** The rows at the end. */
	@JsonProperty("distribution")
	private final List<MetricDistributionEntry> distribution;

	/** Constructor. */
	public MetricDistributionWithDelta(List<MetricDistributionDelta> deltas,
			List<MetricDistributionEntry> distribution) {
		// The lists are kept by reference, so later changes by the caller show up in the output.
		this.deltas = deltas;
		this.distribution = distribution;
	}
}
