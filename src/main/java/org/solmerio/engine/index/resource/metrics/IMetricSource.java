package org.solmerio.engine.index.resource.metrics;

/** Where the values of a metric of the {@link MetricSchemaIndex} come from, in the order of the schema. */
public interface IMetricSource {
	// Kinds of sources are told apart by their class.
}
