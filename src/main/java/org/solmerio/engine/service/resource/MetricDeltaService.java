package org.solmerio.engine.service.resource;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;
import javax.ws.rs.BeanParam;
import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.issue.IssueMetricQueryUtils;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * REST Service that provides the metric delta (i.e., the changes in metric
 * values) for a given uniform path and time range.
 */
@Path("api/projects/{project}/metrics/delta")
public class MetricDeltaService extends TimeRangeResourceServiceBase {

	/** Get metric delta */
	@GET
	@Operation(summary = "Get metric delta", description = "Provides the metric delta (i.e., the"
			+ " changes in metric values) for a given uniform path and time range.", tags = { "Metrics", "Delta" }, responses = {
					@ApiResponse(responseCode = "400", description = "Neither start timestamp nor time range provided."),
					@ApiResponse(responseCode = "400", description = "Provided end timestamp is smaller than start timestamp.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<MetricDeltaValue> getMetricDelta(
			@BeanParam TimeRangeResourceServiceQueryOptions parameters) throws StorageException {

		TimeRange range = createTimeRange(parameters);
		return calculateMetricDelta(parameters.getUniformPath().toString(), range.getStart(),
				range.getEnd());
	}

	/**
	 * Returns the metric delta of all metrics of a given uniform path within a
	 * certain time interval.
	 */
	private List<MetricDeltaValue> calculateMetricDelta(String uniformPath, CommitDescriptor start,
			CommitDescriptor end) throws StorageException {

		// The schema is read once, at the end commit, and used for both commits, so index i refers
		// to the same metric in both entries.
		MetricDirectorySchema schema = getMetricDirectorySchema(uniformPath, end);
		MetricDirectoryEntry startMetrics = getMetricsAtCommit(uniformPath, start, schema);
		MetricDirectoryEntry endMetrics = getMetricsAtCommit(uniformPath, end, schema);

		// The order is end then start, matching the parameter order of determineDelta; swapping
		// them flips the sign of every numeric and assessment diff.
		return determineDelta(schema, endMetrics, startMetrics);
	}

	/**
	 * Returns the state of a metric directory at a given commit for a given
	 * uniform path.
	 */
	private MetricDirectoryEntry getMetricsAtCommit(String uniformPath, CommitDescriptor commit,
			MetricDirectorySchema schema) throws StorageException {
		HistoryAccessOption historyAccess = IndexUtils.createReadHistoryAccessOption(commit);

		// Issue metric paths are not read from the metric directory index. They are evaluated at
		// the commit's timestamp, or now if it has none, and the empty-entry fallback below does
		// not apply.
		if (IssueMetricIndex.isIssueMetricPath(uniformPath)) {
			return IssueMetricQueryUtils.getIssueMetricEntry(uniformPath,
					historyAccess.getTimestampOrNow(), getProjectStorageSystem(),
					getGlobalStorageSystem(), getUser());
		}

		MetricDirectoryIndex metricsDirectoryIndex = ResourceServiceUtils
				.openMetricDirectoryIndex(uniformPath, getProjectStorageSystem(), historyAccess);

		// A path missing at this commit yields an empty entry built from the shared schema, so its
		// values read as null and count as zero below.
		MetricDirectoryEntry metrics = metricsDirectoryIndex.getValue(uniformPath);
		if (metrics == null) {
			metrics = new MetricDirectoryEntry(uniformPath, schema);
		}

		return metrics;
	}

	/**
	 * Determines the metric delta between two given entries given a specified
	 * schema.
	 */
	private static List<MetricDeltaValue> determineDelta(MetricDirectorySchema schema,
			MetricDirectoryEntry endMetrics, MetricDirectoryEntry startMetrics) {

		List<MetricDeltaValue> result = new ArrayList<>();

		Object[] startValues = startMetrics.getValues();
		Object[] endValues = endMetrics.getValues();

		// The loop runs over the start values and indexes the end values by the same position, so
		// the end entry needs at least as many values, aligned by schema index.
		for (int i = 0; i < startValues.length; i++) {

			Object value1 = startValues[i];
			Object value2 = endValues[i];

			switch (schema.getEntry(i).getValueType()) {
			case NUMERIC:
				processNumericDelta(value1, value2, result);
				break;
			case ASSESSMENT:
				processAssessmentDelta(value1, value2, result);
				break;
			case TIMESTAMP:

				// For timestamps the diff is the later of the two values and the current value is
				// the end value, with null read as 0. For example, start 100 and end null give
				// diff 100 and current 0.
				result.add(new MetricDeltaValue(Long.valueOf(Math.max(
						getValueNullSafe((Long) value2, 0l),
						getValueNullSafe((Long) value1, 0l))),
						getValueNullSafe((Long) value2, 0l)));
				break;
			default:
				// Any other value type yields a null diff and a null current value, so the result
				// still has one element per schema entry.
				result.add(new MetricDeltaValue(null));
				break;
			}
		}
		return result;
	}

	/**
	 * Processes a numeric delta between two values. The delta is added to the result
	 * list.
	 */
	private static void processNumericDelta(Object value1, Object value2,
			List<MetricDeltaValue> result) {
		// Null on either side counts as 0. For example, start null and end 5.0 give diff 5.0 and
		// current 5.0. A non-Double value fails the cast.
		Double diff = getValueNullSafe((Double) value2, 0d)
				- getValueNullSafe((Double) value1, 0d);
		result.add(new MetricDeltaValue(diff, getValueNullSafe((Double) value2, 0d)));
	}

	/**
	 * Processes an assessment delta between two values. The delta is added to the
	 * result list.
	 */
	private static void processAssessmentDelta(Object value1, Object value2,
			List<MetricDeltaValue> result) {

		// A missing assessment is replaced by a new, empty Assessment, so that side of the
		// subtraction needs no null check.
		Assessment assessment1 = getValueNullSafe((Assessment) value1, new Assessment());
		Assessment assessment2 = getValueNullSafe((Assessment) value2, new Assessment());

		AssessmentDelta delta = new AssessmentDelta();

		// Every color is written, so both arrays are fully set before the delta is added to the
		// result.
		for (ETrafficLightColor color : ETrafficLightColor.values()) {
			delta.setDelta(color,
					assessment2.getColorFrequency(color) - assessment1.getColorFrequency(color));
			delta.setCurrentValue(color, assessment2.getColorFrequency(color));
		}

		result.add(new MetricDeltaValue(delta));
	}

	/** Reads the metric directory schema for the given parameters. */
	private MetricDirectorySchema getMetricDirectorySchema(String uniformPath,
			CommitDescriptor commit) throws StorageException {

		// The schema is read without a branch, at the commit's timestamp only.
		return ResourceServiceUtils.getMetricDirectorySchema(uniformPath,
				getProjectStorageSystem(),
				HistoryAccessOption.readTimestampUnbranched(commit.getTimestamp()));
	}

	/** Returns the value if not <code>null</code> or the given default value. */
	private static <T> T getValueNullSafe(T value, T valueIfNull) {
		if (value != null) {
			return value;
		}

		return valueIfNull;
	}

	/**
	 * Value representation of a metric delta including the relative change and the
	 * value in the given commit.
	 */
	@ExportToTypeScript
	public static class MetricDeltaValue implements Serializable {

		/** Generated serial version UID */
		private static final long serialVersionUID = 1L;

		/** JSON property for the value: {@value} */
		private static final String DIFF_PROPERTY = "diff";

		/** JSON property for the current value: {@value} */
		private static final String CURRENT_VALUE_PROPERTY = "currentvalue";

		/** The relative change in the metric value. */
		@JsonProperty(DIFF_PROPERTY)
		private final Object diff;

		/** The value of the metric in the given commit. */
		@JsonProperty(CURRENT_VALUE_PROPERTY)
		@Nullable
		private final Object currentValue;

		/**
		 * Creates an instance of this class.
		 *
		 * @param diff         the relative change in the metric value
		 * @param currentValue the value of the metric in the given commit
		 */
		@JsonCreator
		public MetricDeltaValue(@JsonProperty(DIFF_PROPERTY) Object diff,
				@JsonProperty(CURRENT_VALUE_PROPERTY) Object currentValue) {
			this.diff = diff;
			this.currentValue = currentValue;
		}

		/**
		 * Creates an instance of this class.
		 *
		 * @param diff the relative change in the metric value
		 */
		public MetricDeltaValue(Object diff) {
			// The current value stays null. Only the default case of determineDelta uses this
			// constructor.
			this(diff, null);
		}

		/** Returns the value of the metric in the given commit. */
		public Object getCurrentValue() {
			return currentValue;
		}

		/** Returns the relative change in the metric value. */
		public Object getDiff() {
			return diff;
		}

		/** {@inheritDoc} */
		@Override
		public String toString() {
			// Only the diff appears here; the current value is left out.
			return DIFF_PROPERTY + ": " + diff;
		}

	}

	/**
	 * Counting assessment result that includes a change count as well as an current
	 * count per color.
	 */
	public static class AssessmentDelta implements Serializable {

		/** Generated serial version UID */
		private static final long serialVersionUID = 1L;

		/** The change count per color, indexed by the color's ordinal. */
		@JsonProperty("deltas")
		private final int[] deltas;

		/** The current count per color, indexed by the color's ordinal. */
		@JsonProperty("currentvalues")
		private final int[] currentValues;

		/** Creates an instance of this class. */
		public AssessmentDelta() {
			// Both arrays are sized by the number of colors, so every color's ordinal is a valid
			// index.
			deltas = new int[ETrafficLightColor.values().length];
			currentValues = new int[ETrafficLightColor.values().length];
		}

		/** Sets the current count for a given color. */
		public void setCurrentValue(ETrafficLightColor color, int currentValue) {
			currentValues[color.ordinal()] = currentValue;
		}

		/** Sets the delta count for a given color. */
		public void setDelta(ETrafficLightColor color, int delta) {
			deltas[color.ordinal()] = delta;
		}
	}

}
