/*
 * Exposes a REST API under api/external-metrics to read, add or update, and delete external metric
 * descriptions kept in the global ExternalMetricsDescriptionIndex. Reading needs no permission,
 * while writing and deleting need the EDIT_EXTERNAL_METRICS_SCHEMA global permission. Updates pass
 * two validations before storing: one against all analysis profiles and specifications, and one
 * against the existing index content. Deletion looks the metric up first and refuses while any
 * profile with the custom-metrics tool has a quality-indicator group named like the metric's
 * analysis group that lists the metric's name among its options.
 */
package com.melnevo.service.external;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.configuration.tools.CustomExternalMetricsConfiguration;
import com.melnevo.index.project.ExternalMetricsDescriptionIndex;
import com.melnevo.service.metrics.schema.GlobalMetricSchemaService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.NamedConfigurableObjectBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Service to retrieve, update or delete descriptions for external metrics. */
@Path("api/external-metrics")
public class ExternalMetricDescriptionService extends ApiBase {

	/** Retrieves the description of external metrics */
	@GET
	@Operation(summary = "Get metrics", description = "Retrieves the available external metrics.",
			tags = "External Metrics")
	@RequiresNoPermission
	public List<MetricSchemaChangeEntry> getMetricSchemaEntries() throws StorageException {
		// Opens the global index on every call and returns every stored metric without filtering.
		return openGlobalIndex(ExternalMetricsDescriptionIndex.class, null).getAllMetrics();
	}

	/** Adds the given metrics or updates the descriptions of already existing ones */
	@POST
	@PublicApi(since = EMelnevoVersion.VERSION_5_8_0)
	@Operation(summary = "Add or update metrics", description = "Adds a set of external metrics to the schema. "
			+ "Overwrites already existing metrics.", tags = "External Metrics",
			responses = {

					@ApiResponse(responseCode = "400",
							description = "Invalid external metric entry provided."),
					@ApiResponse(responseCode = "400",
							description = "Invalid external metric description.")}
	)
	@RequiresGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_METRICS_SCHEMA)
	public void putExternalMetrics(
			@RequestBody(required = true) List<MetricSchemaChangeEntry> metrics) throws StorageException {
		// Both indexes are opened here and passed down, so validation and storage in
		// validateAndStoreMetrics use the same index instances.
		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class, null);
		ExternalMetricsDescriptionIndex externalMetricsDescriptionIndex = openGlobalIndex(
				ExternalMetricsDescriptionIndex.class, null);

		validateAndStoreMetrics(metrics, analysisProfileIndex, externalMetricsDescriptionIndex,
				getServiceInfo().getSpecificationLoader());
	}

	/** Deletes an already existing metric assuming this metric is not already in use */
	@DELETE
	@Path("{metricName}")
	@Operation(summary = "Delete metric", description = "Deletes an external metric.", tags = "External Metrics",
			responses = {
					@ApiResponse(responseCode = "400",
							description = "Empty content provided."),
					@ApiResponse(responseCode = "400",
							description = "Provided external metric is still used in analysis profile(s).")
			})
	@RequiresGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_METRICS_SCHEMA)
	public void deleteExternalMetric(
			@Parameter(description = "Metric to delete") @PathParam("metricName") String unsanitizedMetricName)
			throws StorageException {
		// A leading "/" from the path segment is removed before the emptiness check, so a segment
		// of just "/" is rejected as empty content.
		String metricName = StringUtils.stripPrefix(unsanitizedMetricName, "/");
		if (StringUtils.isEmpty(metricName)) {
			throw new BadRequestException(("Empty content provided."));
		}
		ExternalMetricsDescriptionIndex externalMetricIndex = openGlobalIndex(
				ExternalMetricsDescriptionIndex.class, null);
		MetricSchemaChangeEntry metricToBeDeleted = externalMetricIndex.getMetric(metricName);
		// An unknown metric name is not an error: the request returns normally and nothing is
		// removed.
		if (metricToBeDeleted != null) {
			// The usage check must run before removal, because it throws BadRequestException while
			// a profile still references the metric and so leaves the index unchanged.
			checkMetricInUse(metricName, metricToBeDeleted);
			externalMetricIndex.removeMetric(metricName);
		}
	}

	/** Checks if a metric is still used by an existing analysis profile. If so throw a {@link BadRequestException}. */
	private void checkMetricInUse(String metricName, MetricSchemaChangeEntry metricToBeDeleted)
			throws StorageException, BadRequestException {
		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class, null);
		// Every profile is tested rather than stopping at the first hit, so the error message
		// lists the names of all profiles using the metric, e.g. both "A" and "B" when two
		// profiles match.
		var allProfiles = GlobalMetricSchemaService.getAllAnalysisProfiles(analysisProfileIndex);
		var profilesUsingMetric = allProfiles.stream()
				.filter(profile -> profileUsesCustomMetric(metricToBeDeleted, profile))
				.collect(Collectors.toList());
		if (!profilesUsingMetric.isEmpty()) {
			throw new BadRequestException(
					"External metric \"" + metricName + "\" is still used in analysis profile(s) "
							+ CollectionUtils.map(profilesUsingMetric, NamedConfigurableObjectBase::getName));
		}
	}

	/**
	 * Validates the provided {@link MetricSchemaChangeEntry} of the demanded metric entries to store them into the
	 * {@link ExternalMetricsDescriptionIndex} if successful. This operation overwrites the metric description if it is
	 * already existing in the {@link ExternalMetricsDescriptionIndex}.
	 */
	private void validateAndStoreMetrics(List<MetricSchemaChangeEntry> schemaEntries,
			AnalysisProfileIndex analysisProfileIndex, ExternalMetricsDescriptionIndex externalMetricsDescriptionIndex,
			SpecificationLoader specificationLoader) throws BadRequestException, StorageException {
		List<AnalysisProfile> allProfiles = GlobalMetricSchemaService.getAllAnalysisProfiles(
				analysisProfileIndex);
		// Profile and specification validation runs first and the check against existing index
		// entries second, and either throwing prevents putMetrics, so a rejected batch stores none
		// of its entries.
		ExternalMetricsServiceUtils.validateEntries(schemaEntries, allProfiles, specificationLoader,
				getGlobalStorageSystem());

		CustomExternalMetricsConfiguration.validateCustomExternalMetrics(schemaEntries,
				externalMetricsDescriptionIndex);

		// Entries whose names already exist in the index replace the stored descriptions.
		externalMetricsDescriptionIndex.putMetrics(schemaEntries);
	}

	/** @return true if the given {@link MetricSchemaChangeEntry} is used by the {@link AnalysisProfile} otherwise false. */
	private static boolean profileUsesCustomMetric(MetricSchemaChangeEntry metricEntry, AnalysisProfile profile) {
		String metricGroupName = metricEntry.getAnalysisGroup();
		String metricUiName = metricEntry.getMetricDirectoryEntry().getName();

		// A profile without the custom-metrics tool cannot use any external metric, so it is
		// excluded before its groups are inspected.
		if (!profile.getTools().contains(EAnalysisTool.CUSTOM_METRICS)) {
			return false;
		}

		// Groups from all quality indicators are gathered, and only those whose name equals the
		// metric's analysis group exactly are kept.
		List<AnalysisGroup> analysisGroupsWithMetricGroupName = profile.getQualityIndicators().stream()
				.flatMap(indicator -> indicator.getGroups().stream())
				.filter(group -> group.getName().equals(metricGroupName))
				.collect(Collectors.toList());

		// A match also needs the metric's UI name among the group's option names, e.g. metric
		// group "G" with name "m" matches a profile whose group "G" lists option "m", but not one
		// where "m" appears only in group "H".
		return analysisGroupsWithMetricGroupName.stream()
				.anyMatch(group -> group.getOptionNames().contains(metricUiName));
	}
}
