/*
 * Picks a tree-map color for a metric by matching keywords in its name.
 */
package org.solmerio.engine.index.configuration.analyses;

import java.awt.Color;

/** Facts about metrics by their names. */
public class MetricNames {

	/**
	 * Returns the color in which tree maps show the metric: red for findings, orange for clones, green for coverage,
	 * blue else.
	 */
	public static Color getDefaultColor(String metricName) {
		// The checks run in order, so "Clone Coverage" becomes "clone coverage", matches "clone"
		// first and is orange.
		String name = metricName.toLowerCase();
		if (name.contains("finding")) {
			return Color.RED;
		}
		if (name.contains("clone")) {
			return Color.ORANGE;
		}
		if (name.contains("coverage")) {
			return Color.GREEN;
		}
		return Color.BLUE;
	}
}
