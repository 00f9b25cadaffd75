/*
 * Lists the fields that issues can be sorted by and maps a requested field name onto one of them.
 */
package com.melnevo.service.issues;

/** The fields that issues can be sorted by. */
public enum EIssueSortFields {

	/** The issue id, by the number in it. */
	ID,

	/** The subject, ignoring case. */
	SUBJECT;

	/** Returns the field of the name, in any case. */
	public static EIssueSortFields fromString(String name) {
		// The name is upper-cased before lookup, so "subject" and "Subject" both give SUBJECT; an
		// unknown name throws IllegalArgumentException and null throws NullPointerException.
		return valueOf(name.toUpperCase());
	}
}
