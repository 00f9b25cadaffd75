package org.solmerio.engine.index.shared;

/** Who roles are assigned to. */
public enum ESubjectType {

	/** A single user. */
	USER,

	/** A group of users. */
	GROUP
}
