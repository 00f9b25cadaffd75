/*
 * Sort direction, parsed from query text regardless of case.
 */
package org.solmerio.engine.service.shared;

/** The order of a sorted list. */
public enum ESortOrder {

	/** Smallest first. */
	ASCENDING,

	/** Largest first. */
	DESCENDING;

	/** Returns the order of the name, in any case (e.g. the query parameter "ascending"). */
	public static ESortOrder fromString(String name) {
		// Upper-cases the name and then looks it up by constant name. Unknown text throws
		// IllegalArgumentException, and null throws NullPointerException.
		return valueOf(name.toUpperCase());
	}
}
