package org.solmerio.engine.service.resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.MetricDistributionDelta;
import org.solmerio.engine.service.shared.data.MetricDistributionEntry;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.math.MathUtils;
import org.solmerio.lib.commons.math.Range;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** Provides metric distributions over ranges of a principal metric. */
public class MetricDistributionProvider {

	/**
	 * Intervals for values holding the intermediate calculation results. Determines
	 * the resulting values of distribution service.
	 */
	private TreeMap<Double, Map<Integer, Double>> values = null;

	/**
	 * Holds the total values of the participating metrics across all entries.
	 */
	private Map<Integer, Double> totals = null;

	/** The minimum value for the principal metric in the entries. */
	double minPrincipalMetricValue = Double.NEGATIVE_INFINITY;

	/** The maximum value for the principal metric in the entries. */
	double maxPrincipalMetricValue = Double.POSITIVE_INFINITY;

	/**
	 * Calculates the distributions of values for specified metric types over a
	 * certain range at a specific point in time.
	 */
	public ArrayList<MetricDistributionEntry> getMetricDistributionFor(String uniformPath,
			MetricDirectoryIndex index, int principalMetricIndex, List<Integer> metricIndexes,
			List<Double> boundaries) throws StorageException {

		// entries for given commit
		List<MetricDirectoryEntry> entries = getMetricDirectoryEntries(uniformPath, index);
		// Only the leaves taken from the entries are binned; other entries never reach the
		// distribution.
		List<MetricDirectoryEntry> leaves = MetricServiceUtil.extractCompleteLeaves(entries);

		// metric distribution at commit
		ArrayList<MetricDistributionEntry> metricsDistribution = createMetricDistribution(leaves,
				principalMetricIndex, metricIndexes, boundaries);

		// bounds for trimming
		double lowerBound = Math.min(minPrincipalMetricValue, MathUtils.min(boundaries));
		// The bounds must be read after createMetricDistribution, which resets and then fills the
		// min and max fields. With no leaves those stay at +inf and -inf, so the boundaries alone
		// decide the bounds.
		double upperBound = Math.max(maxPrincipalMetricValue, MathUtils.max(boundaries));

		return trimToBounds(metricsDistribution, lowerBound, upperBound);
	}

	/** Calculates the distribution of values and their deltas */
	public MetricDistributionWithDelta getMetricDistributionWithDeltaFor(String uniformPath,
			MetricDirectoryIndex startIndex, MetricDirectoryIndex endIndex, int principalMetricIndex,
			List<Integer> metricIndexes, List<Double> boundaries) throws StorageException {

		// entries for start commit
		List<MetricDirectoryEntry> startEntries = getMetricDirectoryEntries(uniformPath, startIndex);
		List<MetricDirectoryEntry> startLeaves = MetricServiceUtil.extractCompleteLeaves(startEntries);

		// entries for end commit
		List<MetricDirectoryEntry> endEntries = getMetricDirectoryEntries(uniformPath, endIndex);
		List<MetricDirectoryEntry> endLeaves = MetricServiceUtil.extractCompleteLeaves(endEntries);

		return createMetricDistributionWithDelta(startLeaves, endLeaves, principalMetricIndex,
				metricIndexes, boundaries);
	}

	/**
	 * Returns metric directory entries that belong to a given uniform path.
	 */
	private static List<MetricDirectoryEntry> getMetricDirectoryEntries(String uniformPath,
			MetricDirectoryIndex index) throws StorageException {

		List<MetricDirectoryEntry> result = new ArrayList<>();

		// Entries under an architecture path are skipped unless the requested path is itself an
		// architecture path.
		boolean isArchitecturePath = UniformPathCompatibilityUtil.convert(uniformPath)
				.isArchitecturePath();

		for (MetricDirectoryEntry entry : index.getEntriesStartingWith(List.of(uniformPath))
				.extractSecondList()) {

			if (!isArchitecturePath && UniformPathCompatibilityUtil
					.convert(entry.getUniformPath()).isArchitecturePath()) {
				// Skip architecture paths
				continue;
			}

			result.add(entry);
		}
		return result;
	}

	/**
	 * Calculates the metric distribution and their deltas in a certain range.
	 */
	private MetricDistributionWithDelta createMetricDistributionWithDelta(
			List<MetricDirectoryEntry> startLeaves, List<MetricDirectoryEntry> endLeaves,
			int principalMetricIndex, List<Integer> metricIndexes, List<Double> boundaries) {

		// metric distribution at start commit with delta
		ArrayList<MetricDistributionEntry> startMetricDistributions = createMetricDistribution(
				startLeaves, principalMetricIndex, metricIndexes, boundaries);
		// The min and max fields are reset by the next createMetricDistribution, so the start
		// commit's values are saved here first.
		double lowerBound = minPrincipalMetricValue;
		double upperBound = maxPrincipalMetricValue;

		// metric distribution at end commit with delta
		ArrayList<MetricDistributionEntry> endMetricDistributions = createMetricDistribution(
				endLeaves, principalMetricIndex, metricIndexes, boundaries);

		// determine highest and lowest bound (also respect the given bounds)
		lowerBound = Math.min(minPrincipalMetricValue, lowerBound);
		lowerBound = Math.min(lowerBound, MathUtils.min(boundaries));
		upperBound = Math.max(maxPrincipalMetricValue, upperBound);
		upperBound = Math.max(upperBound, MathUtils.max(boundaries));

		// trim metric distributions to the determined lower and upper bounds
		startMetricDistributions = trimToBounds(startMetricDistributions, lowerBound, upperBound);
		// Both distributions come from the same boundaries and are trimmed with the same bounds.
		// Bin i therefore covers the same range in both, which the index-wise delta calculation
		// relies on.
		endMetricDistributions = trimToBounds(endMetricDistributions, lowerBound, upperBound);

		// calculate deltas
		ArrayList<MetricDistributionDelta> metricDistributionDeltas = calculateMetricDistributionDeltas(
				startMetricDistributions, endMetricDistributions);

		return new MetricDistributionWithDelta(metricDistributionDeltas, endMetricDistributions);
	}

	/**
	 * Calculates the metric distribution of entries and a given range.
	 */
	private ArrayList<MetricDistributionEntry> createMetricDistribution(
			List<MetricDirectoryEntry> entries, int principalMetricIndex,
			List<Integer> metricIndexes, List<Double> boundaries) {

		ArrayList<MetricDistributionEntry> result = new ArrayList<>();

		// This fills the values, totals, min and max fields read by the loop below. An instance
		// therefore serves one calculation at a time.
		calculateDistributionAndBounds(entries, principalMetricIndex, metricIndexes, boundaries);

		// fill distributions of the given range
		double lowerBoundary = Double.NEGATIVE_INFINITY;
		// The TreeMap keys are ascending, so each bin is (previous key, key]. For example,
		// boundaries [10, 20] give (-inf, 10], (10, 20] and (20, +inf].
		for (Double d : values.keySet()) {
			double upperBoundary = d;

			Range range = new Range(lowerBoundary, false, upperBoundary, true);
			MetricDistributionEntry entry = new MetricDistributionEntry(range);

			Map<Integer, Double> valueMap = values.get(upperBoundary);

			// Values are added in the iteration order of totals' keys, which follows the order of
			// metricIndexes. Duplicate metric indexes appear only once.
			for (Integer metricIndex : totals.keySet()) {
				entry.addValue(valueMap.get(metricIndex));
			}

			result.add(entry);
			lowerBoundary = upperBoundary;
		}

		return result;
	}

	/**
	 * Calculates the metric distribution and determines upper bounds and lower
	 * bounds for principal metrics for given metric directory entries.
	 */
	private void calculateDistributionAndBounds(List<MetricDirectoryEntry> entries,
			int principalMetricIndex, List<Integer> metricIndexes, List<Double> boundaries) {

		initializeVariablesForCalculation(metricIndexes, boundaries);

		// Fill the values into the map
		for (MetricDirectoryEntry entry : entries) {
			// This casts the principal value to Double, so the instanceof check below only ever
			// sees Doubles.
			this.incrementValuesFor(entry, principalMetricIndex);

			Object value = entry.getValue(principalMetricIndex);
			if (value instanceof Double) {
				minPrincipalMetricValue = Math.min(minPrincipalMetricValue, (Double) value);
				maxPrincipalMetricValue = Math.max(maxPrincipalMetricValue, (Double) value);
			}
		}
	}

	/**
	 * Initializes variables that are needed for the calculation of distributions.
	 */
	private void initializeVariablesForCalculation(List<Integer> metricIndexes,
			List<Double> boundaries) {

		values = new TreeMap<>();
		totals = new LinkedHashMap<>();

		// Starting min at +inf and max at -inf lets the first entry set both.
		minPrincipalMetricValue = Double.POSITIVE_INFINITY;
		maxPrincipalMetricValue = Double.NEGATIVE_INFINITY;

		// Init the values
		for (Double boundary : boundaries) {
			HashMap<Integer, Double> valueMap = newValueMap(metricIndexes);
			// A duplicate boundary replaces the earlier map, leaving a single bin for it.
			values.put(boundary, valueMap);
		}
		// The +inf bin catches values above every boundary, so ceilingEntry finds a bin for any
		// finite principal value.
		values.put(Double.POSITIVE_INFINITY, newValueMap(metricIndexes));

		for (Integer index : metricIndexes) {
			totals.put(index, 0.0);
		}

	}

	/** Creates a new data structure for recording the metric distribution. */
	private static HashMap<Integer, Double> newValueMap(List<Integer> metricIndexes) {
		HashMap<Integer, Double> valueMap = new HashMap<>();
		for (Integer index : metricIndexes) {
			valueMap.put(index, 0.0);
		}
		return valueMap;
	}

	/**
	 * For a given metric directory entry, increments the values of the
	 * distributional metric for all metrics
	 */
	private void incrementValuesFor(MetricDirectoryEntry metricEntry, Integer principalMetricIndex) {
		double principalMetricValue = (Double) metricEntry.getValue(principalMetricIndex);

		// find range for this entry
		Map<Integer, Double> valueMap = values.ceilingEntry(principalMetricValue).getValue();

		// add metrics to distribution bin
		for (Integer metricIndex : totals.keySet()) {
			// Each requested metric value must be a non-null Double; it is unboxed in the
			// additions below.
			Double value = (Double) metricEntry.getValue(metricIndex);
			totals.put(metricIndex, value + totals.get(metricIndex));
			valueMap.put(metricIndex, value + valueMap.get(metricIndex));
		}
	}

	/** Calculates the distribution deltas of a given metric in a certain range. */
	private static ArrayList<MetricDistributionDelta> calculateMetricDistributionDeltas(
			ArrayList<MetricDistributionEntry> startMetricDistributions,
			ArrayList<MetricDistributionEntry> endMetricDistributions) {

		ArrayList<MetricDistributionDelta> result = new ArrayList<>();

		// Entries are paired by position, so the end list needs at least as many entries as the
		// start list.
		for (int i = 0; i < startMetricDistributions.size(); i++) {
			MetricDistributionDelta delta = MetricDistributionDelta
					.createDeltaFor(startMetricDistributions.get(i), endMetricDistributions.get(i));
			result.add(delta);
		}

		return result;
	}

	/**
	 * Adjusts the given entries to be in the given bounds. Entries having a higher
	 * or lower bound than requested are omitted. Entries that span a given bound
	 * are changed so the resulting range is only from the given bound to the nearer
	 * bound of the original entry range.
	 */
	private static ArrayList<MetricDistributionEntry> trimToBounds(
			ArrayList<MetricDistributionEntry> entries, double lowerBound, double upperBound) {
		// This holds whenever the boundaries are non-empty, because both bounds already include
		// the boundaries' min and max.
		CCSMAssert.isTrue(lowerBound <= upperBound,
				"Upper bound must be greater or equal to lower bound.");

		ArrayList<MetricDistributionEntry> result = new ArrayList<>();

		for (MetricDistributionEntry entry : entries) {
			double currentLowerBound = entry.getRange().getLower();
			double currentUpperBound = entry.getRange().getUpper();

			// The comparisons are strict, so a bin touching a bound exactly is kept rather than
			// dropped.
			if ((currentUpperBound < lowerBound) || (currentLowerBound > upperBound)) {
				continue;
			} else if (currentLowerBound >= lowerBound && currentUpperBound >= upperBound) {
				// A bin reaching past the upper bound is cut there. For example, (20, +inf] with
				// upper bound 35 becomes (20, 35].
				result.add(resizeEntry(entry, currentLowerBound, upperBound));
			} else if (currentLowerBound <= lowerBound && currentUpperBound <= upperBound) {
				// A bin starting below the lower bound is cut there. For example, (-inf, 10] with
				// lower bound 3 becomes (3, 10].
				result.add(resizeEntry(entry, lowerBound, currentUpperBound));
			} else {
				result.add(entry);
			}
		}

		return result;
	}

	/**
	 * Creates a copy of the given entry whose range goes from the first given bound
	 * to the second given bound.
	 */
	private static MetricDistributionEntry resizeEntry(MetricDistributionEntry entry,
			double upperRangeBound, double lowerRangeBound) {
		// The first parameter becomes the exclusive lower end and the second the inclusive upper
		// end, as trimToBounds passes them.
		Range trimmedRange = new Range(upperRangeBound, false, lowerRangeBound, true);
		MetricDistributionEntry entryWithResizedRange = new MetricDistributionEntry(
				trimmedRange);

		// Values are copied in their existing order, so the columns stay aligned with the
		// untrimmed bins.
		for (Double value : entry.getValues()) {
			entryWithResizedRange.addValue(value);
		}

		return entryWithResizedRange;
	}
}
