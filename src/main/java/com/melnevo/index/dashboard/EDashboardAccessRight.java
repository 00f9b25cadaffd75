/*
 * Two access rights on a dashboard, with READ_WRITE covering READ.
 */
package com.melnevo.index.dashboard;

/** The rights a user can have on a dashboard. */
public enum EDashboardAccessRight {

	/** May view the dashboard. */
	READ,

	/** May view, change, share and delete the dashboard. */
	READ_WRITE;

	/** Returns whether this right includes the given one. */
	public boolean includes(EDashboardAccessRight other) {
		// READ_WRITE includes any right; READ includes only READ, so READ.includes(READ_WRITE) is
		// false.
		return this == READ_WRITE || other == READ;
	}
}
