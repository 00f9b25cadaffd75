/*
 * Keeps, for one project or for the global log, a count per log level in an enum-keyed map. The
 * map is filled through setFrequency and read back whole through getFrequencies.
 */
package org.solmerio.engine.service.logs;

import java.util.EnumMap;
import java.util.Map;

import org.solmerio.engine.core.logging.ELogLevel;

/** The number of log entries of each level in the log of one project ("" for the global log). */
public class ProjectLogLevelFrequencies {

	/** The project, "" for the global log. */
	private final String project;

	/** The number of entries by level. */
	private final Map<ELogLevel, Integer> frequencies = new EnumMap<>(ELogLevel.class);

	/** Constructor. */
	public ProjectLogLevelFrequencies(String project) {
		this.project = project;
	}

	/** Returns the project, "" for the global log. */
	public String getProject() {
		return project;
	}

	/** Returns the number of entries by level. */
	public Map<ELogLevel, Integer> getFrequencies() {
		return frequencies;
	}

	/** Sets the number of entries of the level. */
	public void setFrequency(ELogLevel level, int frequency) {
		// Setting a level again replaces its count. Levels never set are absent from the map
		// rather than zero, and the map iterates in the enum's declaration order.
		frequencies.put(level, frequency);
	}
}
