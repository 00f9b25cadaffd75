/*
 * Colors the files of the end commit by how they changed since the start commit; the base builder
 * calls determineColor for each file. A file missing from the start index is green, one with no
 * recorded changes light gray, any other a shade of red scaled against the most changed file. A
 * legend entry is added only for the kinds that occur.
 */
package com.melnevo.service.metrics.treemap.builder;

import java.awt.Color;
import java.util.Collections;
import java.util.Map;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Builds the tree map of the changes between two commits from the files at the end: a file that was not there at
 * the start is green, a changed one red, the lighter the fewer changes it has compared to the most changed file, an
 * unchanged one gray.
 */
public class ChangeTreeMapBuilder extends TreeMapBuilderBase {

	/** The color of unchanged files. */
	private static final Color UNCHANGED_COLOR = Color.LIGHT_GRAY;

	/** The color of added files. */
	private static final Color ADDED_COLOR = Color.GREEN;

	/** The metric entries at the start. */
	private final MetricDirectoryIndex startIndex;

	/** The number of changes by uniform path. */
	private final Map<String, Integer> changeCount;

	/** The highest number of changes of a file. */
	private final int maxChanges;

	/** Constructor. */
	public ChangeTreeMapBuilder(MetricDirectoryIndex startIndex, MetricDirectoryIndex endIndex,
			MetricDirectorySchema schema, int areaMetricIndex, Map<String, Integer> changeCount) {
		// No include or exclude patterns; areas come from the end index at areaMetricIndex.
		super(null, null, endIndex, schema, areaMetricIndex);
		this.startIndex = startIndex;
		this.changeCount = changeCount;
		// An empty map gives 0, but then every file has zero changes and the division below is
		// never reached.
		this.maxChanges = changeCount.isEmpty() ? 0 : Collections.max(changeCount.values());
	}

	/** {@inheritDoc} */
	@Override
	protected Color determineColor(String uniformPath, MetricDirectoryEntry entry) throws TreeMapBuilderException {
		try {
			// Added is tested first, so a new file with recorded changes is still green.
			if (startIndex.getValue(uniformPath) == null) {
				legend.put("Added", ADDED_COLOR);
				return ADDED_COLOR;
			}
		} catch (StorageException e) {
			// The StorageException becomes the cause, which TreeMapServiceBase.process turns into
			// an internal error.
			throw new TreeMapBuilderException("Could not read the metrics of " + uniformPath, e);
		}
		int changes = changeCount.getOrDefault(uniformPath, 0);
		if (changes == 0) {
			legend.put("Unchanged", UNCHANGED_COLOR);
			return UNCHANGED_COLOR;
		}
		legend.put("Changed", Color.RED);
		// Integer arithmetic: with maxChanges 10, one change gives 200 - 20 = 180, i.e. (255, 180,
		// 180); ten changes give pure red (255, 0, 0).
		int lightness = 200 - 200 * changes / maxChanges;
		return new Color(255, lightness, lightness);
	}
}
