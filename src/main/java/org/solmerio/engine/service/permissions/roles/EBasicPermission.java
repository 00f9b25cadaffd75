/*
 * Lists what can be done with one entity. readableName appears in UnauthorizedException messages,
 * and EBasicRole.OWNER grants every constant, including any added later.
 */
package org.solmerio.engine.service.permissions.roles;

/** Permissions on a single entity such as a user, group or report. */
public enum EBasicPermission {

	/** View. */
	VIEW("View"),

	/** Edit. */
	EDIT("Edit"),

	/** Delete. */
	DELETE("Delete"),

	/** Assign roles. */
	EDIT_ROLES("Assign roles");

	/** The name shown to users. */
	public final String readableName;

	/** Constructor. */
	EBasicPermission(String readableName) {
		this.readableName = readableName;
	}
}
