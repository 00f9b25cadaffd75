package org.solmerio.engine.service.shared;

/** The order of a sorted list. */
public enum ESortOrder {

	/** Smallest first. */
	ASCENDING,

	/** Largest first. */
	DESCENDING
}
