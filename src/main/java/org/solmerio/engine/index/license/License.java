/*
 * Holds one licence's holder, validity dates and user count, fixed at construction, and renders
 * them as one human-readable sentence.
 */
package org.solmerio.engine.index.license;

import java.util.Date;

/** A product licence: who holds it, how long it is valid and for how many users. */
public class License {

	/** The holder. */
	private final String holder;

	/** The first day of validity. */
	private final Date validFrom;

	/** The last day of validity. */
	private final Date validTo;

	/** The number of users. */
	private final int numUsers;

	/** Constructor. */
	public License(String holder, Date validFrom, Date validTo, int numUsers) {
		// No argument is checked, and the Date objects are kept as given rather than copied, so
		// the getters return the caller's own instances.
		this.holder = holder;
		this.validFrom = validFrom;
		this.validTo = validTo;
		this.numUsers = numUsers;
	}

	/** Returns the first day of validity. */
	public Date getValidFrom() {
		return validFrom;
	}

	/** Returns the last day of validity. */
	public Date getValidTo() {
		return validTo;
	}

	/** Returns the number of users. */
	public int getNumUsers() {
		return numUsers;
	}

	/** Returns a description of the licence for humans. */
	public String getInfoString() {
		// Each Date prints through its toString, so the text shows date and time in the default
		// time zone; a null holder prints as "null".
		return "Licensed to " + holder + " for " + numUsers + " users, valid from " + validFrom + " to " + validTo;
	}
}
