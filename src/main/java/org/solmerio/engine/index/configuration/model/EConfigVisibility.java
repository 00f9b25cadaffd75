package org.solmerio.engine.index.configuration.model;

/** Where an option of a connector is shown, in the order options are listed. */
public enum EConfigVisibility {

	/** Shown with the connector. */
	VISIBLE,

	/** Shown among the advanced options. */
	ADVANCED,

	/** Experimental: only listed where experimental features are asked for. */
	EXPERIMENTAL
}
