package org.solmerio.engine.service.resource;

import io.swagger.v3.oas.annotations.Parameter;

import java.util.List;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.QueryParam;

/** Query parameters for {@link MetricDistributionService}. */
public class MetricDistributionServiceQueryOptions {

	/**
	 * The name of the request parameter there the principal-metric-index is
	 * defined
	 */
	public static final String PRINCIPAL_METRIC_INDEX_PARAMETER = "principal-metric-index";

	/**
	 * The name of the request parameter there the metric-indexes is defined
	 */
	public static final String METRIC_INDEXES_PARAMETER = "metric-indexes";

	/** The boundaries parameter name */
	public static final String BOUNDARIES_PARAMETER = "boundaries";

	/** The index of the principal metric */
	@Parameter(description = "The index (in the metrics schema) of the principal metric delta.", required = true)
	@DefaultValue("-1")
	@QueryParam(PRINCIPAL_METRIC_INDEX_PARAMETER)
	private int principalMetricIndex;

	/** The indexes of the metrics */
	@Parameter(description = "A list of indexes (in the metrics schema) denoting the metric deltas for which to compute the metric delta distribution.")
	@QueryParam(METRIC_INDEXES_PARAMETER)
	private List<Integer> metricIndexes;

	/** The boundaries of the distribution intervals */
	@Parameter(description = "A list of boundaries for the desired distribution intervals.")
	@QueryParam(BOUNDARIES_PARAMETER)
	private List<Double> boundaries;

	/** @see #principalMetricIndex */
	public int getPrincipalMetricIndex() {
		// This is -1 when the request omits the parameter. The service treats that as an invalid
		// index.
		return principalMetricIndex;
	}

	/** @see #metricIndexes */
	public List<Integer> getMetricIndexes() {
		// Taken from the request as given. Neither this getter nor the one below checks the values
		// against the schema.
		return metricIndexes;
	}

	/** @see #boundaries */
	public List<Double> getBoundaries() {
		return boundaries;
	}

}
