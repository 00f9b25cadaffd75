/*
 * Holds per-color method counts for one table cell and reports them as a counter set whose
 * serializable form is the color-to-count map.
 */
package com.melnevo.service.testgap.table;

import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Counter set value for the assessment of factors in the table service.
 */
public class TgaAssessment implements ITgaValue {

	private static final String GRAY_COLOR_NAME = "GRAY";

	/**
	 * Test gap color-count pairs are added to this map only if their count is > 0.
	 */
	public TgaAssessment(Integer red, Integer orange, Integer green, Integer gray) {
		// The map is created before this body runs, because field initializers execute first.
		// Insertion order fixes output order as green, orange, red, gray, whatever the parameter
		// order; red=2, orange=0, green=5, gray=null gives {GREEN=5, RED=2}.
		addIfDefined(ETrafficLightColor.GREEN.name(), green);
		addIfDefined(ETrafficLightColor.ORANGE.name(), orange);
		addIfDefined(ETrafficLightColor.RED.name(), red);
		addIfDefined(GRAY_COLOR_NAME, gray);
	}

	private void addIfDefined(String colorName, Integer nullableCount) {
		// Null, zero and negative counts are dropped, so a missing color means no methods in that
		// state.
		if (nullableCount != null && nullableCount > 0) {
			colorToCounts.put(colorName, nullableCount);
		}
	}

	private final Map<String, Integer> colorToCounts = new LinkedHashMap<>();

    @Override
	public Map<String, Integer> getSerializableValue() {
		return colorToCounts;
	}

	@Override
	public EMetricValueType getValueType() {
		return EMetricValueType.COUNTER_SET;
	}

	@Override
	public String toString() {
		// With the example above this yields "[GREEN=5,RED=2]".
		return "[" + StringUtils.concat(CollectionUtils.map(colorToCounts.keySet(),
				color -> color + "=" + colorToCounts.get(color)), ",") + "]";
	}
}
