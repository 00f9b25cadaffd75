/*
 * Accepts a JSON list of per-path metric maps, checks every value against the project's metric
 * schema, converts it to the stored type and merges the result into an external-analysis session.
 * uploadExternalMetrics widens the entries to generic request parts and hands them to the
 * inherited process method. The overridden processRequest hook receives the resolved session and
 * its index, builds a lookup from metric partition name to schema entry, and runs each value
 * through ensureCorrectFormat. ensureCorrectFormat dispatches by value type to checkIsNumber,
 * convertToAssessment and getAssessmentIntValue. Insertion happens once, after all entries are
 * converted, so a single invalid value rejects the whole request with a 400 before anything
 * reaches the session index.
 */
package com.melnevo.service.external.input;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.BeanParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.solmerio.engine.index.resource.metrics.IMetricSource;
import org.solmerio.engine.index.resource.metrics.IndexMetricSource;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.util.IExternalUploadRequestPart;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoMetrics;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.PairList;
import org.eclipse.jetty.http.HttpMethod;

/**
 * API endpoint for uploading external metrics to a split session.
 */
@Path("api/projects/{project}/external-analysis/session/{sessionId}/external-metrics")
public class ExternalMetricsUploadService
		extends SessionBasedExternalAnalysisServiceBase<SessionBasedExternalAnalysisServiceQueryOptions> {

	/**
	 * POST endpoint for the metric upload. Every validation failure listed in the responses is
	 * raised as BadRequestException by the private helpers below.
	 */
	@POST
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_0)
	@Operation(summary = "Upload external metrics", description = "Adds external metrics to the session. For performance reasons, it is recommended to batch calls to this service, i.e. not commit all files using single calls.", tags = {
			"External Analysis", "External Metrics" }, responses = {
					@ApiResponse(responseCode = "404", description = "Revision provided in the query parameter could not be found."),
					@ApiResponse(responseCode = "404", description = "No session with provided id found."),
					@ApiResponse(responseCode = "400", description = "Partition name not provided."),
					@ApiResponse(responseCode = "400", description = "Provided partition name is different from the one used to create the session."),
					@ApiResponse(responseCode = "400", description = "Provided upload message is different from the one used to create the session."),
					@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too far back in time."),
					@ApiResponse(responseCode = "400", description = "Session has been committed or deleted."),
					@ApiResponse(responseCode = "400", description = "Attempted to upload value for metric which is not configured in the metric schema."),
					@ApiResponse(responseCode = "400", description = "Attempted to upload null value for metric which is not allowed."),
					@ApiResponse(responseCode = "400", description = "Upload of counter set metrics not supported."),
					@ApiResponse(responseCode = "400", description = "Unknown/unsupported value type."),
					@ApiResponse(responseCode = "400", description = "Upload of non-numeric value for this type of metric is not supported."),
					@ApiResponse(responseCode = "400", description = "Upload of non-list/non-array value for this type of metric is not supported."),
					@ApiResponse(responseCode = "400", description = "Expected array/list of size 3 for an assessment metric."),
					@ApiResponse(responseCode = "400", description = "Upload of null value as component type of an assessment metric is not supported."),
					@ApiResponse(responseCode = "400", description = "Upload of non-numeric value as component type for assessment metric is not supported.") })
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public void uploadExternalMetrics(
			@Parameter(description = "If session ID is provided, the results will be appended to the given session instead of creating a new session. Use \"auto-create\" in place of session ID to create a new session, perform upload and commit session in one step.") @PathParam("sessionId") String sessionId,
			@BeanParam SessionBasedExternalAnalysisServiceQueryOptions parameters,
			@RequestBody(required = true) List<ExternalMetricsEntry> externalMetrics) throws StorageException {
		// A List<ExternalMetricsEntry> is not a List<IExternalUploadRequestPart> under Java
		// generics, so the entries are copied into a list of the wider type that process accepts.
		List<IExternalUploadRequestPart> requestParts = new ArrayList<>(externalMetrics);
		// The raw sessionId, including the "auto-create" value described on the parameter, is
		// passed through unchanged; session lookup or creation is left to process.
		process(HttpMethod.POST, requestParts, parameters, sessionId);
	}

	/**
	 * Runs once per request with the already resolved session. It reads the metric schema,
	 * converts every uploaded value and merges all results into the session index in a single
	 * call.
	 */
	@Override
	protected void processRequest(ExternalAnalysisSessionInfo session, ExternalAnalysisImportSessionIndex sessionIndex,
			List<IExternalUploadRequestPart> findingData, SessionBasedExternalAnalysisServiceQueryOptions parameters)
			throws StorageException {
		// Reads the metric-schema index at the head revision on the unbranched history, so values
		// are checked against the current schema rather than one tied to the upload's revision.
		MetricSchemaIndex metricSchemaIndex = openProjectIndex(MetricSchemaIndex.class, "metric-schema",
				HistoryAccessOption.readHeadUnbranched());
		List<IMetricSource> metricSources = metricSchemaIndex.getMetricSources();
		MetricDirectorySchema schema = metricSchemaIndex.getSchema(false);
		// The lookup below pairs metricSources.get(i) with schema.getEntry(i) by position, so both
		// lists must have the same length and order; the assertion guards the length.
		CCSMAssert.isTrue(metricSources.size() == schema.getEntries().size(),
				"Expecting sources and schema to be of same size!");

		// create map: partition name -> metric schema entry
		Map<String, MetricDirectorySchemaEntry> schemaEntryByName = new HashMap<>();
		// Only IndexMetricSource instances contribute entries; any other source type is skipped.
		// Metrics from those sources therefore count as unconfigured, and uploads for them are
		// rejected. If two sources share a partition name, the later index overwrites the earlier
		// one.
		for (int i = 0; i < metricSources.size(); i++) {
			IMetricSource metricSource = metricSources.get(i);
			if (metricSource instanceof IndexMetricSource) {
				schemaEntryByName.put(((IndexMetricSource) metricSource).getMetricPartition(), schema.getEntry(i));
			}
		}

		List<ExternalAnalysisImportInfo<?>> infos = new ArrayList<>();
		// Each part is cast back to ExternalMetricsEntry, which relies on uploadExternalMetrics
		// having built the list from entries of that type.
		for (IExternalUploadRequestPart requestPart : findingData) {
			PairList<String, Serializable> metrics = new PairList<>();
			ExternalMetricsEntry externalFindingFileData = (ExternalMetricsEntry) requestPart;
			// Uploaded metric names are matched against the partition names used as map keys.
			// Pairs are added in the iteration order of the deserialized map.
			for (Map.Entry<String, Object> entry : externalFindingFileData.metrics.entrySet()) {
				String metricName = entry.getKey();
				// An unknown name yields a null schema entry, which ensureCorrectFormat turns into
				// a 400 naming the metric.
				metrics.add(metricName, ensureCorrectFormat(entry.getValue(), schemaEntryByName.get(metricName), metricName));
			}
			// One import info is produced per uploaded entry, combining its path with the list of
			// converted name/value pairs.
			infos.add(new ExternalAnalysisImportInfoMetrics(externalFindingFileData.path, metrics));
		}

		// All converted entries are wrapped in a single ExternalAnalysisImportInfos and merged
		// into the session in one call.
		sessionIndex.insertAndMergeImportInfos(session, Collections.singletonList(new ExternalAnalysisImportInfos(infos)));
	}

	/** Checks that the given value matches the format as defined in the schema entry. */
	private static Serializable ensureCorrectFormat(Object value, MetricDirectorySchemaEntry schemaEntry, String metricName)
			throws BadRequestException {
		// The schema check runs before the null check, so an unknown metric is reported as
		// unconfigured even when its value is null.
		if (schemaEntry == null) {
			throw new BadRequestException("Attempted to upload value for metric " + metricName
					+ " which is not configured in the metric schema. Please check your analysis profile!");
		}

		if (value == null) {
			throw new BadRequestException(
					"Attempted to upload null value for metric " + metricName + " which is not allowed!");
		}

		// Each branch returns the stored representation. For example, NUMERIC turns an uploaded 7
		// into the double 7.0, while TIMESTAMP turns 1700.9 into the long 1700 because longValue
		// drops the fraction.
		switch (schemaEntry.getValueType()) {
		case NUMERIC:
			checkIsNumber(value, "numeric", metricName);
			return ((Number) value).doubleValue();
		case TIMESTAMP:
			checkIsNumber(value, "timestamp", metricName);
			return ((Number) value).longValue();
		case ASSESSMENT:
			return convertToAssessment(value, metricName);
		// Counter set metrics cannot be uploaded through this endpoint; any value for them is
		// rejected regardless of its shape.
		case COUNTER_SET:
			throw new BadRequestException("Upload of counter set metrics not supported! Metric name: " + metricName);
		default:
			// Covers every value type not handled above and reports the type alongside the metric
			// name.
			throw new BadRequestException("Unknown/unsupported value type " + schemaEntry.getValueType()
					+ "! Metric name: " + metricName);
		}
	}

	/** Checks that the given value is a number. */
	private static void checkIsNumber(Object value, String typeNameForErrorMessage, String metricName)
			throws BadRequestException {
		// value is non-null here because ensureCorrectFormat rejects null first, so calling
		// getClass for the message cannot fail.
		if (!(value instanceof Number)) {
			throw new BadRequestException(
					"Upload of non-numeric value of type " + value.getClass().getSimpleName() + " for "
							+ typeNameForErrorMessage + " metric " + metricName + " not supported!");
		}
	}

	/** Converts the value to an Assessment instance if the value format is correct, throws otherwise. */
	private static Serializable convertToAssessment(Object value, String metricName) throws BadRequestException {
		// The instance is only returned after all checks below pass; on any failure it is
		// discarded.
		Assessment assessment = new Assessment();

		// Jackson deserializes a JSON array into a List when the target type is Object, so an
		// array in the request arrives here as a List.
		if (!(value instanceof List)) {
			throw new BadRequestException(
					"Upload of non-list/non-array value of type " + value.getClass().getSimpleName()
							+ " for assessment metric " + metricName + " not supported!");
		}

		List<?> valueList = (List<?>) value;
		// Exactly three counts are required, in the fixed order green, yellow, red. For example,
		// [5, 2, 0] adds 5 under GREEN, 2 under YELLOW and 0 under RED.
		if (valueList.size() != 3) {
			throw new BadRequestException(
					"Expected array/list of size 3 for assessment metric " + metricName + "!");
		}

		assessment.add(ETrafficLightColor.GREEN, getAssessmentIntValue(valueList.get(0), metricName));
		assessment.add(ETrafficLightColor.YELLOW, getAssessmentIntValue(valueList.get(1), metricName));
		assessment.add(ETrafficLightColor.RED, getAssessmentIntValue(valueList.get(2), metricName));

		return assessment;
	}

	/** Converts the value to an int, throws {@link BadRequestException} if value is null or not numeric. */
	private static int getAssessmentIntValue(Object value, String metricName) throws BadRequestException {
		if (value == null) {
			throw new BadRequestException(
					"Upload of null value as component type of an assessment metric for metric " + metricName
							+ " not supported!");
		}
		if (!(value instanceof Number)) {
			throw new BadRequestException(
					"Upload of non-numeric value of type " + value.getClass().getSimpleName()
							+ " as component type for assessment metric " + metricName + " not supported!");
		}
		// intValue truncates fractional input, so an uploaded 2.7 counts as 2.
		return ((Number) value).intValue();
	}

	/**
	 * Entry of the external metric upload list.
	 */
	public static class ExternalMetricsEntry implements IExternalUploadRequestPart {

		/**
		 * The same constants name the JSON properties on both the fields and the constructor
		 * parameters, keeping serialization and deserialization in agreement.
		 */
		private static final String PATH_PROPERTY = "path";

		private static final String METRICS_PROPERTY = "metrics";

		@JsonProperty(PATH_PROPERTY)
		private final String path;

		@JsonProperty(METRICS_PROPERTY)
		private final Map<String, Object> metrics;

		/**
		 * Jackson builds instances through this constructor because both fields are final. The map
		 * is stored as passed, without copying.
		 */
		@JsonCreator
		public ExternalMetricsEntry(
				@JsonProperty(PATH_PROPERTY) String path,
				@JsonProperty(METRICS_PROPERTY) Map<String, Object> metrics) {
			this.path = path;
			this.metrics = metrics;
		}
	}
}
