/*
 * Serves metric bar chart slides: a GET returns the default slide, and a POST, limited to report
 * editors, builds for each requested metric a value at the report profile's baseline, a value at
 * its end, and an assessment. loadRenderData resolves the project, path, branch, schema and
 * threshold configuration once. collectMetricResults then loops over the metrics, reading each
 * value through loadMetricValue, which opens the metric directory index at the wanted timestamp.
 * Assessments come from the threshold profile when it yields one and from the metric's default
 * assessment otherwise. Every requested name must exist in the schema, and only numeric or
 * assessment metrics are accepted.
 */
package com.melnevo.service.reports.slides;

import com.melnevo.index.metrics.assessment.MetricAssessment;
import com.melnevo.index.quality_report.slides.MetricBarChartSlide;
import com.melnevo.service.metrics.assessment.MetricAssessmentComputation;
import com.melnevo.service.metrics.table.MetricTableServiceUtils;

import io.swagger.v3.oas.annotations.Operation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.values.MetricValueBase;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.authorization.RequiresBasicPermission;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.resource.ResourceServiceUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * API endpoint class for {@link MetricBarChartSlide}.
 */
@Path("api/reports/{reportId}/slides/")
public class MetricBarChartSlideService extends SlideServiceBase {

	/**
	 * Provide a {@link MetricBarChartSlide} with default settings
	 */
	@GET
	@Path("metric-barchart-slide")
	@RequiresNoPermission
	@Operation(summary = "Returns a metric bar chart slide", tags = {"Slides", "Reporting"})
	public MetricBarChartSlide getMetricBarChartSlide() {
		return new MetricBarChartSlide();
	}

	/**
	 * Returns a {@link MetricBarChartSlide.MetricBarChartSlideResult} based on the parameters of the request
	 */
	@POST
	@Path("metric-barchart-slide")
	@RequiresBasicPermission(scope = EBasicPermissionScope.REPORTS, entityPathParameter = "reportId", permissions =
			EBasicPermission.EDIT)
	@Operation(summary = "Returns a MetricBarChartSlideResult based on the parameters of the request", tags =
			{"Slides", "Reporting"})
	public MetricBarChartSlide.MetricBarChartSlideResult createMetricBarChartResult(
			SlideRenderRequestContent<MetricBarChartSlide.MetricBarChartSlideParameters> requestContent)
			throws BadRequestException, StorageException, UnauthorizedException {
		// All loading is delegated; storage, request and permission exceptions propagate
		// unchanged.
		return loadRenderData(requestContent);
	}

	/**
	 * Creates the rendering data for the {@link MetricBarChartSlide}.
	 * <p>
	 * Fetches the metric values at baseline and end time, and pairs them together
	 */
	private MetricBarChartSlide.MetricBarChartSlideResult loadRenderData(
			SlideRenderRequestContent<MetricBarChartSlide.MetricBarChartSlideParameters> renderRequest)
			throws StorageException, BadRequestException, UnauthorizedException {

		// The project id, the uniform path and the branch are all derived from the same
		// project-branch path in the request.
		String projectId = resolveProjectAndReturnId(renderRequest.getParameters().getProjectBranchPath());
		UniformPath uniformPath = ReportUtils.determineUniformPath(renderRequest.getParameters().getProjectBranchPath());
		IStorageInfo projectAwareStorageInfo = getLocalStorageInfo(projectId);
		// The schema read for the requested path defines which metrics exist and at which position
		// each value sits in a directory entry.
		MetricDirectorySchema schema = ResourceServiceUtils.getMetricDirectorySchema(uniformPath.toString(),
				projectAwareStorageInfo.getProjectStorageSystem());
		List<String> metricNames = renderRequest.getParameters().getMetricNames();
		// Fails before any metric value is read if a requested name has no entry in the schema.
		List<MetricDirectorySchemaEntry> relevantMetrics = loadAndAssertMetricsByName(schema, metricNames);
		String branch = ReportUtils.determineBranch(projectAwareStorageInfo,
				renderRequest.getParameters().getProjectBranchPath());

		// The threshold configuration is loaded at the branch head, not at the report end time.
		MetricThresholdConfiguration thresholdConfiguration = MetricTableServiceUtils.loadThresholdConfiguration(
				projectId,
				renderRequest.getReportProfile().getThresholdProfileName(), HistoryAccessOption.readHead(branch),
				projectAwareStorageInfo.getProjectStorageSystem(), projectAwareStorageInfo.getGlobalStorageSystem());

		// Both timestamps come from the report profile, not from the slide parameters.
		long baselineTimestamp = renderRequest.getReportProfile().getBaselineWithType().getTimestamp();
		long reportEndTimestamp = renderRequest.getReportProfile().getEndWithType().getTimestamp();

		HistoryAccessOption historyAccess = HistoryAccessOption.readTimestamp(branch, reportEndTimestamp);
		MetricDirectoryIndex metricDirectoryIndex =
				projectAwareStorageInfo.getProjectStorageSystem().openProjectIndex(
						MetricDirectoryIndex.class, "metrics-dir", historyAccess);
		// The evaluation date is the report end timestamp carried by the access option, with the
		// current time used only when the option carries none.
		Date evaluationDate = new Date(historyAccess.getTimestampOrNow());
		MetricAssessmentComputation assessmentComputation = new MetricAssessmentComputation(renderRequest.getReportProfile().getThresholdProfileName(), evaluationDate, projectAwareStorageInfo, getUser());

		List<MetricBarChartSlide.SingleMetricResult> metricResults = collectMetricResults(baselineTimestamp,
				reportEndTimestamp, projectId, uniformPath, schema, relevantMetrics, branch, thresholdConfiguration,
				historyAccess, metricDirectoryIndex, evaluationDate, assessmentComputation);

		return new MetricBarChartSlide.MetricBarChartSlideResult(renderRequest.getParameters().getSlideTitle(),
				metricResults, renderRequest.getParameters().getComments());
	}

	/**
	 * Results follow the order of relevantMetrics, which is schema order, not request order: with
	 * schema entries A, B, C and requested names C, A, the list holds A then C.
	 */
	@Nonnull
	private List<MetricBarChartSlide.SingleMetricResult> collectMetricResults(long baselineTimestamp,
																			  long reportEndTimestamp,
																			  String projectId, UniformPath uniformPath,
																			  MetricDirectorySchema schema,
																			  List<MetricDirectorySchemaEntry> relevantMetrics,
																			  String branch,
																			  MetricThresholdConfiguration thresholdConfiguration,
																			  HistoryAccessOption historyAccess,
																			  MetricDirectoryIndex metricDirectoryIndex,
																			  Date evaluationDate,
																			  MetricAssessmentComputation assessmentComputation)
			throws StorageException, BadRequestException {
		List<MetricBarChartSlide.SingleMetricResult> metricResults = new ArrayList<>();
		for (MetricDirectorySchemaEntry metric : relevantMetrics) {
			// Each call opens its own index at its timestamp; either value is null when the path
			// had no directory entry at that time.
			MetricValueBase<?> endValue =
					loadMetricValue(reportEndTimestamp, projectId, branch, schema, metric, uniformPath);
			MetricValueBase<?> baselineValue = loadMetricValue(baselineTimestamp, projectId, branch, schema, metric,
					uniformPath);
			// The threshold assessment is taken at the report end; orElse(null) turns an empty
			// Optional into the null that selects the fallback below.
			MetricAssessment metricAssessment = MetricTableServiceUtils
					.getMetricAssessmentFromThresholdConfiguration(uniformPath.toString(), historyAccess,
							thresholdConfiguration, metric.getName(), assessmentComputation, getLogger()).orElse(null);
			if (metricAssessment == null) {
				// fall back to the default metric assessment
				metricAssessment =
						MetricTableServiceUtils.getDefaultMetricAssessment(uniformPath.toString(), schema, metric.getName(),
								metricDirectoryIndex, evaluationDate);
			}

			// Baseline and end values may be null; they are passed on as they are.
			metricResults.add(new MetricBarChartSlide.SingleMetricResult(metric.getName(), baselineValue, endValue,
					metricAssessment));
		}
		return metricResults;
	}

	/**
	 * Filters the schema, so the returned entries keep schema order and each schema entry appears
	 * at most once.
	 */
	private static List<MetricDirectorySchemaEntry> loadAndAssertMetricsByName(
			MetricDirectorySchema schema,
			List<String> metricNames) {

		List<MetricDirectorySchemaEntry> relevantMetrics =
				schema.getEntries()
						.stream()
						.filter(entry -> metricNames.contains(entry.getName()))
						.collect(Collectors.toList());

		// The counts only match when each requested name is found once; for example, requesting A
		// twice with A in the schema gives one entry against two names and fails the check.
		CCSMAssert
				.isTrue(metricNames.size() == relevantMetrics.size(),
						"Not all metrics were not found, missing: " + metricNames
								.stream()
								.filter(name -> schema
										.getEntries()
										.stream()
										.noneMatch(schemaEntry -> schemaEntry.getName().equals(name)))
								.collect(Collectors.toList()));
		// After a passing check, the list holds exactly one schema entry per requested name.
		return relevantMetrics;
	}

	/**
	 * Loads the value of a given metric at a given timestamp
	 */
	@Nullable
	private MetricValueBase<?> loadMetricValue(long timestamp, String projectId, @Nonnull String resolvedBranch,
											   MetricDirectorySchema schema,
											   MetricDirectorySchemaEntry metricEntry, UniformPath uniformPath)
			throws StorageException {

		// Both checks run on every call, so a metric of another value type fails at its first
		// value load.
		CCSMAssert.isNotEmpty(resolvedBranch, "No branch given");
		CCSMAssert.isTrue(metricEntry.getValueType() == EMetricValueType.NUMERIC ||
								  metricEntry.getValueType() == EMetricValueType.ASSESSMENT,
						  "Only numeric or assessment metrics are supported.");
		// The offset comes from the schema of the request's path, and the same offset is applied
		// to entries read at any timestamp.
		int metricOffset = schema.getValuePosition(metricEntry.getName());

		// A fresh index is opened at the given branch and timestamp on every call, so baseline and
		// end reads see different points in history.
		MetricDirectoryIndex metricsIndex = getProjectStorageSystem(projectId).openProjectIndex(
				MetricDirectoryIndex.class, "metrics-dir",
				HistoryAccessOption.readTimestamp(resolvedBranch, timestamp));
		MetricDirectoryEntry entry = metricsIndex.getValue(uniformPath.toString());
		// A path without a directory entry at this time gives null, which reaches the bar chart as
		// a missing value.
		if (entry == null) {
			return null;
		}

		// The raw value at the schema offset is wrapped according to the metric entry's type.
		return MetricValueBase.createWithRawValue(metricEntry, entry.getValue(metricOffset));
	}

}
