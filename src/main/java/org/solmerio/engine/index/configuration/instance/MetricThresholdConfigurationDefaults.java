/*
 * Lists the names of the built-in metric threshold configurations and answers whether a given name
 * is one of them.
 */
package org.solmerio.engine.index.configuration.instance;

import java.util.List;

/** The built-in metric threshold configurations, which are not stored but made for each project. */
public class MetricThresholdConfigurationDefaults {

	/** The names of the built-in configurations. */
	public static final List<String> BUILT_IN_CONFIGURATION_NAMES = List.of("Melnevo Default", "Project Default",
			"Non Code Default", "Issue Default", "Test Default");

	/** Returns whether the name is that of a built-in configuration. */
	public static boolean isBuiltInThresholdConfiguration(String name) {
		// The match is exact and case-sensitive. A null name throws NullPointerException, because
		// lists made by List.of reject null queries.
		return BUILT_IN_CONFIGURATION_NAMES.contains(name);
	}
}
