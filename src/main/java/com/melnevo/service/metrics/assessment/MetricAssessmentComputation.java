/*
 * Rates one numeric metric value of a path as green, yellow or red by a threshold. assess finds
 * the metric's position in the path's metric schema, reads the path's entry from the project's
 * metric directory index as it stood on the branch at the evaluation date, and hands the number to
 * rate. rate tests the red limit before the yellow one, both through isBeyond. The evaluation date
 * and storage info are fixed at construction, so one instance can rate many paths and thresholds.
 */
package com.melnevo.service.metrics.assessment;

import com.melnevo.index.metrics.assessment.MetricAssessment;

import java.util.Date;
import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration.MetricThreshold;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.ResourceServiceUtils;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Rates the metric values of a project's paths, as of an evaluation date, by the thresholds of a threshold profile.
 */
public class MetricAssessmentComputation {

	/** The date of the values that are rated. */
	private final Date evaluationDate;

	/** The storage systems of the project. */
	private final IStorageInfo storageInfo;

	/** Constructor; the thresholds of the profile come with each call, the values are read for the user's request. */
	public MetricAssessmentComputation(String thresholdProfileName, Date evaluationDate, IStorageInfo storageInfo,
			User user) {
		this.evaluationDate = evaluationDate;
		this.storageInfo = storageInfo;
	}

	/**
	 * Returns the rating of the threshold's metric at the path on the branch as of the evaluation date; empty if the
	 * path has no numeric value of the metric.
	 */
	public Optional<MetricAssessment> assess(String uniformPath, String branch, MetricThreshold threshold)
			throws StorageException {
		MetricDirectorySchema schema = ResourceServiceUtils.getMetricDirectorySchema(uniformPath,
				storageInfo.getProjectStorageSystem());
		int position = schema.getValuePosition(threshold.metric);
		// A negative position means the metric is not in this path's schema. Only numeric metrics
		// can be compared with limits, so other value types give empty.
		if (position < 0 || schema.getEntry(position).getValueType() != EMetricValueType.NUMERIC) {
			return Optional.empty();
		}
		// readTimestamp reads the index as of the evaluation time on the given branch, so commits
		// after that date do not change the rating.
		MetricDirectoryEntry entry = storageInfo.getProjectStorageSystem().openProjectIndex(MetricDirectoryIndex.class,
				MetricDirectoryIndex.METRICS_DIR_NAME,
				HistoryAccessOption.readTimestamp(branch, evaluationDate.getTime())).getValue(uniformPath);
		// A path with no entry, or with a null or non-number value at the position, gives empty
		// instead of failing the cast below.
		if (entry == null || !(entry.getValue(position) instanceof Number)) {
			return Optional.empty();
		}
		return Optional.of(rate(((Number) entry.getValue(position)).doubleValue(), threshold));
	}

	/** Returns the rating of the value by the threshold. */
	private static MetricAssessment rate(double value, MetricThreshold threshold) {
		// Red is tested first and wins. With lowerIsBetter, yellow 10 and red 20: value 25 is red,
		// 15 is yellow, 5 stays green.
		ETrafficLightColor color = ETrafficLightColor.GREEN;
		if (isBeyond(value, threshold.red, threshold.lowerIsBetter)) {
			color = ETrafficLightColor.RED;
		} else if (isBeyond(value, threshold.yellow, threshold.lowerIsBetter)) {
			color = ETrafficLightColor.YELLOW;
		}
		// The yellow and red limits travel with the color in the result.
		return new MetricAssessment(color, threshold.yellow, threshold.red);
	}

	/** Returns whether the value is beyond the limit (null for none) in the direction of the worse values. */
	private static boolean isBeyond(double value, Double limit, boolean lowerIsBetter) {
		// A missing limit never triggers, so a threshold with only a red limit never yields
		// yellow.
		if (limit == null) {
			return false;
		}
		// Both comparisons are strict: a value equal to the limit is not beyond it.
		if (lowerIsBetter) {
			return value > limit;
		}
		return value < limit;
	}
}
