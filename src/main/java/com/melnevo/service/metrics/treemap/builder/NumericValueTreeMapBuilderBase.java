/*
 * Colors files by a number that the subclass calculates for each path. buildTreeMap first asks
 * calculateValues for all values below the path and takes their maximum, then hands over to the
 * base builder, whose calls to determineColor use them. values and maxValue hold the state of the
 * latest build, so buildTreeMap must run before any color is determined. A file with the maximum
 * gets the base color, one with no value white.
 */
package com.melnevo.service.metrics.treemap.builder;

import java.awt.Color;
import java.util.Map;
import java.util.regex.Pattern;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.service.metrics.treemap.TreeMapNode;

/**
 * Builds a tree map colored by a number per file that the subclass calculates: a file with the greatest number gets
 * the base color, one with none white, the others in between; a file without a number takes the default value of the
 * color metric, if that is a number.
 */
public abstract class NumericValueTreeMapBuilderBase<T extends Number> extends TreeMapBuilderBase {

	/** The metric entries. */
	protected final MetricDirectoryIndex metricDirectoryIndex;

	/** The value of a file without a calculated value (a number), or null. */
	private final Object colorMetricDefault;

	/** The color of the greatest value. */
	private final Color baseColor;

	/** The values by path, calculated when the tree map is built. */
	private Map<String, T> values;

	/** The greatest value. */
	private double maxValue;

	/** Constructor. */
	protected NumericValueTreeMapBuilderBase(Pattern includePattern, Pattern excludePattern,
			MetricDirectoryIndex metricDirectoryIndex, MetricDirectorySchema metricDirectorySchema, int areaMetricIndex,
			Object colorMetricDefault, Color baseColor) {
		super(includePattern, excludePattern, metricDirectoryIndex, metricDirectorySchema, areaMetricIndex);
		this.metricDirectoryIndex = metricDirectoryIndex;
		this.colorMetricDefault = colorMetricDefault;
		this.baseColor = baseColor;
	}

	/** Returns the value of each path below the prefix. */
	protected abstract Map<String, T> calculateValues(String pathPrefix) throws StorageException;

	/** {@inheritDoc} */
	@Override
	public TreeMapNode buildTreeMap(String uniformPath) throws TreeMapBuilderException {
		try {
			// A storage failure becomes a TreeMapBuilderException with the StorageException as
			// cause.
			values = calculateValues(uniformPath);
		} catch (StorageException e) {
			throw new TreeMapBuilderException("Could not calculate the values below " + uniformPath, e);
		}
		// The maximum over all values, or 0 if there are none.
		maxValue = values.values().stream().mapToDouble(Number::doubleValue).max().orElse(0);
		return super.buildTreeMap(uniformPath);
	}

	/** {@inheritDoc} */
	@Override
	protected Color determineColor(String uniformPath, MetricDirectoryEntry entry) {
		Number value = values.get(uniformPath);
		// The default is used only when it is a Number; any other default leaves the file without
		// a value.
		if (value == null && colorMetricDefault instanceof Number defaultValue) {
			value = defaultValue;
		}
		// With no value or a maximum of 0 or less, the share is 0 and the file is white; values
		// are capped at 1. With maximum 50, value 20 gives 0.4, and base (0, 0, 255) becomes (153,
		// 153, 255).
		double share = value == null || maxValue <= 0 ? 0 : Math.min(1, value.doubleValue() / maxValue);
		return new Color(blend(baseColor.getRed(), share), blend(baseColor.getGreen(), share),
				blend(baseColor.getBlue(), share));
	}

	/** Returns the color component between white (share 0) and the base component (share 1). */
	private static int blend(int component, double share) {
		// Rounded to the nearest integer, e.g. component 0 at share 0.4 gives 255 - 102 = 153.
		return (int) Math.round(255 - (255 - component) * share);
	}
}
