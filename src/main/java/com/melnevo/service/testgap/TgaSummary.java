package com.melnevo.service.testgap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;

import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Represents a TGA summary with its various TGA states */

@ExportToTypeScript
public class TgaSummary {

	/**
	 * Each constant serves both the field annotation and the creator parameter. Renaming one
	 * changes the JSON key for serialization and deserialization together.
	 */
	private static final String TEST_GAP_RATIO_PROPERTY = "testGapRatio";
	private static final String UNTESTED_ADDED_METHODS_RATIO_PROPERTY = "untestedAddedMethodsRatio";
	private static final String UNTESTED_CHANGED_METHODS_RATIO_PROPERTY = "untestedChangedMethodsRatio";
	private static final String NUMBER_OF_TEST_GAPS_PROPERTY = "numberOfTestGaps";
	private static final String NUMBER_OF_CHANGED_METHODS_PROPERTY = "numberOfChangedMethods";

	/**
	 * Ratio of covered methods to all methods of interest. See {@link
	 * TgaAggregationUtils#calculateRatio(boolean, CounterSet)} for details about
	 * methods of interest.
	 */
	@JsonProperty(TEST_GAP_RATIO_PROPERTY)
	protected final double testGapRatio;

	/** Ratio of untested methods that are added or moved. */
	@JsonProperty(UNTESTED_ADDED_METHODS_RATIO_PROPERTY)
	protected final double untestedAddedMethodsRatio;

	/** Ratio of untested methods that are changed. */
	@JsonProperty(UNTESTED_CHANGED_METHODS_RATIO_PROPERTY)
	protected final double untestedChangedMethodsRatio;

	/** Number of test gaps. The same as the number of uncoverd code methods. */
	@JsonProperty(NUMBER_OF_TEST_GAPS_PROPERTY)
	protected final int numberOfTestGaps;

	/** Number of all code methods that were changed. */
	@JsonProperty(NUMBER_OF_CHANGED_METHODS_PROPERTY)
	protected final int numberOfChangedMethods;

	/** Calculates the summary from the given TGA state count */
	public TgaSummary(CounterSet<ETestGapState> states) {
		// This always uses the non-execution-only ratio, unlike the percentage and badge services,
		// which take the flag from the request.
		testGapRatio = TgaAggregationUtils.calculateRatio(false, states);
		numberOfTestGaps = TgaAggregationUtils.countTestGaps(states);
		untestedAddedMethodsRatio = TgaAggregationUtils.calculateUntestedAddedMethodsRatio(states);
		untestedChangedMethodsRatio = TgaAggregationUtils.calculateUntestedChangedMethodsRatio(states);
		// This is the total over every state in the counter set, whichever state it is.
		numberOfChangedMethods = states.getTotal();
	}

	/** Constructor used by the deserializer. */
	@JsonCreator
	public TgaSummary(@JsonProperty(TEST_GAP_RATIO_PROPERTY) double testGapRatio,
			@JsonProperty(UNTESTED_ADDED_METHODS_RATIO_PROPERTY) double untestedAddedMethodsRatio,
			@JsonProperty(UNTESTED_CHANGED_METHODS_RATIO_PROPERTY) double untestedChangedMethodsRatio,
			@JsonProperty(NUMBER_OF_TEST_GAPS_PROPERTY) int numberOfTestGaps,
			@JsonProperty(NUMBER_OF_CHANGED_METHODS_PROPERTY) int numberOfChangedMethods) {
		// The values are stored as given and are not recomputed from any state counts.
		this.testGapRatio = testGapRatio;
		this.untestedAddedMethodsRatio = untestedAddedMethodsRatio;
		this.untestedChangedMethodsRatio = untestedChangedMethodsRatio;
		this.numberOfTestGaps = numberOfTestGaps;
		this.numberOfChangedMethods = numberOfChangedMethods;
	}
}
