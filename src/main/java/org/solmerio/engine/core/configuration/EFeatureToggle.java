/*
 * Switches optional features on or off through system properties.
 */
package org.solmerio.engine.core.configuration;

/**
 * Features that are off unless switched on when the server starts, with the system property
 * "melnevo.feature." and the toggle's name set to true (e.g. -Dmelnevo.feature.ENABLE_ABAP_LINT=true).
 */
public enum EFeatureToggle {

	/** Offers abaplint as an analysis tool. */
	ENABLE_ABAP_LINT;

	/** Returns whether the feature is switched on. */
	public boolean isEnabled() {
		// Boolean.getBoolean reads the system property on every call and is true only for the text
		// true, in any case; a missing property or any other value gives false.
		return Boolean.getBoolean("melnevo.feature." + name());
	}
}
