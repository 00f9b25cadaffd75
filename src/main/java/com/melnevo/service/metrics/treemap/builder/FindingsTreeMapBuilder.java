/*
 * Colors files by their number of findings, areas taken from the lines of code metric at
 * locMetricIndex. The constructor counts the findings per uniform path of their location once;
 * determineColor then maps each count to a shade between white and the main color, scaled against
 * the file with the most findings. No schema or patterns are passed to the base builder.
 */
package com.melnevo.service.metrics.treemap.builder;

import java.awt.Color;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.TrackedFinding;

/**
 * Builds the tree map of the findings below a path: the files sized by their lines of code, a file without findings
 * white, one with findings in the main color, the lighter the fewer findings it has compared to the file with the
 * most.
 */
public class FindingsTreeMapBuilder extends TreeMapBuilderBase {

	/** The main color. */
	private final Color mainColor;

	/** The number of findings by uniform path. */
	private final Map<String, Integer> findingCounts = new HashMap<>();

	/** The highest number of findings of a file. */
	private final int maxFindings;

	/** Constructor. */
	public FindingsTreeMapBuilder(List<TrackedFinding> findings, MetricDirectoryIndex metricIndex,
			int locMetricIndex, Color mainColor) {
		super(null, null, metricIndex, null, locMetricIndex);
		this.mainColor = mainColor;
		// Each finding adds one to its file, so several findings in one file sum up.
		for (TrackedFinding finding : findings) {
			findingCounts.merge(finding.getLocation().getUniformPath(), 1, Integer::sum);
		}
		// An empty map gives 0, but then every count is 0 and the division below is never reached.
		this.maxFindings = findingCounts.isEmpty() ? 0 : Collections.max(findingCounts.values());
	}

	/** {@inheritDoc} */
	@Override
	protected Color determineColor(String uniformPath, MetricDirectoryEntry entry) {
		int count = findingCounts.getOrDefault(uniformPath, 0);
		if (count == 0) {
			return Color.WHITE;
		}
		// The share runs from 0.2 to 1.0 and is computed in double, so nothing is truncated: with
		// 10 as maximum, 5 findings give 0.2 + 0.4 = 0.6.
		double share = 0.2 + 0.8 * count / maxFindings;
		return new Color(blend(mainColor.getRed(), share), blend(mainColor.getGreen(), share),
				blend(mainColor.getBlue(), share));
	}

	/** Returns the color channel mixed with white, by the share of the channel. */
	private static int blend(int channel, double share) {
		// Channel 0 at share 0.6 gives 255 - 255 * 0.6 = 102; share 1 gives the channel itself.
		return (int) Math.round(255 - (255 - channel) * share);
	}
}
