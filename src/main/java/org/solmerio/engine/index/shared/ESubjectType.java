/*
 * Names the two kinds of subject that roles are assigned to; each carries a lowercase name in a
 * public final field.
 */
package org.solmerio.engine.index.shared;

/** Who roles are assigned to. */
public enum ESubjectType {

	/** A single user. */
	USER("user"),

	/** A group of users. */
	GROUP("group");

	/** The name shown to users and used in URLs. */
	public final String readableName;

	/** Constructor. */
	ESubjectType(String readableName) {
		this.readableName = readableName;
	}
}
