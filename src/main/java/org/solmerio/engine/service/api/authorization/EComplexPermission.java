/*
 * Lists permissions that depend on several others, each carrying a text that states what it
 * requires. The enum holds no checking logic of its own; it only names the permission and
 * describes its condition, e.g. for use with RequiresComplexPermission.
 */
package org.solmerio.engine.service.api.authorization;

/** Permissions that combine several others. */
public enum EComplexPermission {

	/** May access the audit perspective. */
	MAY_ACCESS_AUDIT_PERSPECTIVE("The user must have VIEW permission on at least one project."),

	/** May access the repositories perspective. */
	MAY_ACCESS_REPOSITORIES_PERSPECTIVE("The user must have VIEW permission on at least one project."),

	/** May configure analysis profiles. */
	MAY_CONFIGURE_ANALYSIS_PROFILES(
			"The user must have the global permission to create analysis profiles or EDIT permission on at least one analysis profile.");

	/** What the permission requires. */
	private final String description;

	/** Constructor. */
	EComplexPermission(String description) {
		// Each constant supplies its own description, which getDescription returns as given.
		this.description = description;
	}

	/** Returns what the permission requires. */
	public String getDescription() {
		return description;
	}
}
