package org.solmerio.lib.commons.assessment;

/** The assessment colors of findings and metric values, from worst to best. */
public enum ETrafficLightColor {

	/** Severe. */
	RED,

	/** Rather severe (e.g. an untested change). */
	ORANGE,

	/** A warning. */
	YELLOW,

	/** Good. */
	GREEN,

	/** Not assessed. */
	UNKNOWN
}
