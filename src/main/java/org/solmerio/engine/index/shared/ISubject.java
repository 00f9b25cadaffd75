package org.solmerio.engine.index.shared;

/** Something roles can be assigned to: a user or a group. */
public interface ISubject {

	/** Returns the id of the subject: the user name or the group name. */
	String getSubjectId();

	/** Returns the type of the subject. */
	ESubjectType getSubjectType();
}
