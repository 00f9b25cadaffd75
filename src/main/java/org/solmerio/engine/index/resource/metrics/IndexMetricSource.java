/*
 * Marks a metric whose values are read from a named metric partition rather than computed by the
 * analysis; MetricSchemaIndex creates one for each schema position that has a stored partition
 * name.
 */
package org.solmerio.engine.index.resource.metrics;

/** A metric whose values are not computed by the analysis but come from the external metrics of its partition. */
public class IndexMetricSource implements IMetricSource {

	/** The name of the metric partition: the id of the external metric, under which its values are uploaded. */
	private final String metricPartition;

	/** Constructor. */
	public IndexMetricSource(String metricPartition) {
		this.metricPartition = metricPartition;
	}

	/** Returns the {@link #metricPartition}. */
	public String getMetricPartition() {
		return metricPartition;
	}
}
