/*
 * Serves metric distributions for a resource sub-tree, either at a single commit or as a delta
 * between the two ends of a time range. Both endpoints load the metric directory schema for the
 * path and open one or two metric directory indexes. They check the principal metric index against
 * the schema, then hand the indexes, metric indexes and boundaries to MetricDistributionProvider,
 * which builds the table. The single-commit endpoint reads at the snapshot chosen from the
 * optional t parameter. The delta endpoint builds a TimeRange and opens each end through
 * openIndex. A principal index that is out of range or not numeric is rejected with a 400 before
 * any distribution is computed.
 */
package org.solmerio.engine.service.resource;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.List;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.BeanParam;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.MetricDistributionEntry;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service providing metric distributions (and their deltas over a time range)
 * for a resource sub-tree.
 */
@Path("api/projects/{project}/metric-distribution")
public class MetricDistributionService extends TimeRangeResourceServiceBase {

	/**
	 * When principal-metric-index is absent, the query options default it to -1, which
	 * checkValidDoubleMetric rejects with a 400. The index and schema are loaded before that
	 * check, so storage errors surface before parameter errors.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	@Operation(summary = "Get metric distribution", description =
			"Retrieves metric distributions for a resource sub-tree. "
			+ "A metric distribution can basically be thought of as a table which describes the distribution of a set "
			+ "of specified metrics with respect to a selected metric (called \"principal metric\") according to a set "
			+ "of given ranges (which are consecutive intervals based on a set of given boundaries).",
			tags = { "Metrics", "Delta" },
			responses = {
					@ApiResponse(responseCode = "400", description = "Neither start timestamp nor time range provided."),
					@ApiResponse(responseCode = "400", description = "Provided end timestamp is smaller than start timestamp."),
					@ApiResponse(responseCode = "400", description = "Invalid metric index provided."),
					@ApiResponse(responseCode = "400", description = "Metric with provided index is not a numeric metric.") })
	public List<MetricDistributionEntry> getMetricDistribution(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Uniform path to obtain the metric distribution for", required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath,
			@BeanParam MetricDistributionServiceQueryOptions metricDistributionParameters) throws StorageException {

		// The same path string is used for the index and for the schema, so both refer to the same
		// sub-tree.
		String path = uniformPath.toString();

		// determineHistoryOption, inherited from the base class, maps the optional t parameter to
		// the snapshot that is read.
		MetricDirectoryIndex index = ResourceServiceUtils.openMetricDirectoryIndex(path, getProjectStorageSystem(),
				determineHistoryOption(commit));

		// Unlike the index opened above, the schema lookup takes no history option.
		MetricDirectorySchema schema = ResourceServiceUtils.getMetricDirectorySchema(path, getProjectStorageSystem());

		int principalMetricIndex = metricDistributionParameters.getPrincipalMetricIndex();
		// Example: with a schema of 3 entries, principal index 3 or the default -1 fails the range
		// test, and index 1 passes only if entry 1 is NUMERIC.
		checkValidDoubleMetric(schema,principalMetricIndex);

		List<Integer> metricIndexes = metricDistributionParameters.getMetricIndexes();
		List<Double> boundaries = metricDistributionParameters.getBoundaries();

		// A new provider is created for each call, so no state is shared between requests through
		// it.
		return new MetricDistributionProvider().getMetricDistributionFor(path, index, principalMetricIndex, metricIndexes, boundaries);
	}
	
	/**
	 * Returns a metric distribution with delta for a certain resource with respect to a time range.
	 *
	 * @param timeRangeParameters
	 *            the time range to determine the delta over
	 * @param metricDistributionParameters
	 *            the metric indices and boundaries to determine the delta
	 *            distribution matrix
	 * @param uniformPath
	 *            the resource to compute the distribution for
	 * @return the delta trend matrix
	 */
	@GET
	@Path("delta")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get metric distribution delta", description =
			"Retrieves metrics distribution with deltas for a resource sub-tree. "
			+ "A metric distribution delta can basically be thought of as a table which describes the distribution of "
			+ "the delta for a set of specified metrics with respect to a selected metric delta (called \"principal metric delta\") "
			+ "according to a set of given ranges (which are consecutive intervals based on a set of given boundaries).",
			tags = { "Metrics", "Delta" },
			responses = {
					@ApiResponse(responseCode = "400", description = "Neither start timestamp nor time range provided."),
					@ApiResponse(responseCode = "400", description = "Provided end timestamp is smaller than start timestamp."),
					@ApiResponse(responseCode = "400", description = "Invalid metric index provided."),
					@ApiResponse(responseCode = "400", description = "Metric with provided index is not a numeric metric.") })
	public MetricDistributionWithDelta getMetricDistribution(
			@BeanParam TimeRangeResourceServiceQueryOptions timeRangeParameters,
			@BeanParam MetricDistributionServiceQueryOptions metricDistributionParameters,
			@Parameter(description = "The uniform path to retrieve the metric distribution and deltas for", required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath) throws StorageException {

		// The time range is built first, so any failure in createTimeRange happens before storage
		// is touched.
		TimeRange timeRange = createTimeRange(timeRangeParameters);

		String path = uniformPath.toString();
		
		MetricDirectorySchema schema = ResourceServiceUtils.getMetricDirectorySchema(path, getProjectStorageSystem());

		// Two indexes are opened on the same path, one for each end of the range, each read at its
		// own commit's branch and timestamp.
		MetricDirectoryIndex endIndex = openIndex(timeRange.getEnd(), path);
		MetricDirectoryIndex startIndex = openIndex(timeRange.getStart(), path);

		int principalMetricIndex = metricDistributionParameters.getPrincipalMetricIndex();
		// The same validation as the single-commit endpoint, done against the schema loaded above.
		checkValidDoubleMetric(schema,principalMetricIndex);
		
		List<Integer> metricIndexes = metricDistributionParameters.getMetricIndexes();
		List<Double> boundaries = metricDistributionParameters.getBoundaries();

		MetricDistributionProvider metricDistributionProvider = new MetricDistributionProvider();

		// The start index is passed before the end index, the reverse of the order in which they
		// were opened. uniformPath.toString() yields the same string as path.
		return metricDistributionProvider.getMetricDistributionWithDeltaFor(uniformPath.toString(), startIndex, endIndex, principalMetricIndex, metricIndexes, boundaries);
	}

	/** Get a metric directory index for the given commit descriptor and resource path. */
	private MetricDirectoryIndex openIndex(CommitDescriptor commit, String uniformPath) throws StorageException {
		// Unlike determineHistoryOption, this builds a plain timestamp read from the descriptor's
		// branch name and timestamp, so each end of the range is read as it stood at that point.
		HistoryAccessOption historyAccess = HistoryAccessOption.readTimestamp(commit.getBranchName(),
				commit.getTimestamp());
		return ResourceServiceUtils.openMetricDirectoryIndex(uniformPath,
				getProjectStorageSystem(), historyAccess);
	}

	/**
	 * Verify that the schema has a numeric metric on the given index,
	 * throw a bad request exception otherwise
	 */
	private static void checkValidDoubleMetric(MetricDirectorySchema schema, int index) {
		// The bounds check comes first so that get(index) below cannot throw; for example, with 5
		// entries the valid indices are 0 to 4.
		if(index < 0 || index >= schema.getEntries().size())
			throw new BadRequestException("Invalid metric index  " + index);
		
		// Boundaries are doubles, so the principal metric must be NUMERIC; any other value type is
		// rejected with a 400.
		if(schema.getEntries().get(index).getValueType() != EMetricValueType.NUMERIC)
			throw new BadRequestException("Metric with index " + index + " is not a numeric metric");
	}

}
