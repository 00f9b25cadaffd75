/*
 * Moves finding locations and line ranges from one version of a text to another through the line
 * map given at construction.
 */
package org.solmerio.engine.commons.findings.location;

import java.util.Map;

import org.solmerio.lib.commons.region.SimpleRegion;

/**
 * Moves locations from one version of a text to another, by a map from the lines of the original
 * to the lines of the adjusted version. A location with a line the map does not hold cannot be
 * adjusted.
 */
public class LocationAdjuster {

	/** The line of the adjusted text for each line of the original (1-based); null maps each line to itself. */
	private final Map<Integer, Integer> lineMapping;

	/** Constructor; a null mapping keeps each line. */
	public LocationAdjuster(Map<Integer, Integer> lineMapping) {
		this.lineMapping = lineMapping;
	}

	/** Returns the location in the adjusted text, or null if it cannot be mapped. */
	public ElementLocation adjustLocation(ElementLocation location) {
		// Without a map, and for any location that is not a region (null included), the same
		// object comes back unchanged.
		if (lineMapping == null || !(location instanceof TextRegionLocation)) {
			return location;
		}
		TextRegionLocation region = (TextRegionLocation) location;
		Integer start = lineMapping.get(region.getRawStartLine());
		Integer end = lineMapping.get(region.getRawEndLine());
		if (start == null || end == null) {
			return null;
		}
		return new TextRegionLocation(region.getUniformPath(), region.getRawUniformPath(), -1, -1, start, end);
	}

	/** Returns the lines of the adjusted text for the lines of the original; lines the map does not hold stay. */
	public SimpleRegion getAdjustedRegion(int startLine, int endLine) {
		if (lineMapping == null) {
			return new SimpleRegion(startLine, endLine);
		}
		return new SimpleRegion(lineMapping.getOrDefault(startLine, startLine), lineMapping.getOrDefault(endLine, endLine));
	}
}
