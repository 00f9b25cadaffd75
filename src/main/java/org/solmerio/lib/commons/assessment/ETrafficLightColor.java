package org.solmerio.lib.commons.assessment;

/** The colors of an assessment, from bad to good. */
public enum ETrafficLightColor {

	/** Bad. */
	RED,

	/** Rather bad. */
	ORANGE,

	/** Rather good. */
	YELLOW,

	/** Good. */
	GREEN
}
