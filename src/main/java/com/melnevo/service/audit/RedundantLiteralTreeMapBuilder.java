/*
 * Colors tree map files by how many redundant literals occur in them. The counts are built once in
 * the constructor from each literal's file list, and determineColor and countHits then read them.
 */
package com.melnevo.service.audit;

import java.awt.Color;
import java.util.List;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.lib.commons.collections.CounterSet;

import com.melnevo.service.audit.RedundantLiteralService.RedundantLiteralInfo;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderBase;

/**
 * Builds the tree map of the redundant literals: each literal that occurs in a file is a hit of the file. Files with
 * hits are red, with color gradation the lighter the fewer hits they have compared to the file with the most.
 */
public class RedundantLiteralTreeMapBuilder extends TreeMapBuilderBase {

	/** The color of files without redundant literals. */
	private static final Color NO_HITS_COLOR = Color.LIGHT_GRAY;

	/** The number of redundant literals of each file. */
	private final CounterSet<String> literalsByFile = new CounterSet<>();

	/** Whether the color shows the number of hits. */
	private final boolean colorGradation;

	/** Constructor. */
	public RedundantLiteralTreeMapBuilder(MetricDirectoryIndex metricIndex, MetricDirectorySchema schema,
			int areaMetricIndex, List<RedundantLiteralInfo> redundantLiterals, boolean colorGradation) {
		super(null, null, metricIndex, schema, areaMetricIndex);
		this.colorGradation = colorGradation;
		// Each literal adds one to every file it names, so a file named by three literals gets a
		// count of 3.
		redundantLiterals.forEach(literal -> literal.getFiles().forEach(literalsByFile::inc));
	}

	/** {@inheritDoc} */
	@Override
	protected Color determineColor(String uniformPath, MetricDirectoryEntry entry) {
		int hits = literalsByFile.getValue(uniformPath);
		if (hits == 0) {
			legend.put("No redundant literals", NO_HITS_COLOR);
			return NO_HITS_COLOR;
		}
		legend.put("Redundant literals", Color.RED);
		if (!colorGradation) {
			return Color.RED;
		}
		// The maximum is recomputed over all files on every call; since this file has hits, max is
		// at least its own count.
		int max = literalsByFile.getKeys().stream().mapToInt(literalsByFile::getValue).max().orElse(hits);
		// Integer arithmetic: with max 10, hits 5 gives 100 and the color (255,100,100); hits 1
		// gives 180, a pale red; hits equal to max give 0, pure red.
		int lightness = 200 - 200 * hits / max;
		return new Color(255, lightness, lightness);
	}

	/** {@inheritDoc} */
	@Override
	protected int countHits(String uniformPath) {
		return literalsByFile.getValue(uniformPath);
	}
}
