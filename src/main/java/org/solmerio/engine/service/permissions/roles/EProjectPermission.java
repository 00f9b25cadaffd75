/*
 * Lists permissions on a project, granted on its id or alias and joined by ServicePermissions. The
 * default project administrator role gets all of them through allOf, and the default viewer role
 * gets only VIEW. VIEW is what viewing, commit hooks, backups and the list of visible projects
 * require.
 */
package org.solmerio.engine.service.permissions.roles;

/** Permissions on a project. */
public enum EProjectPermission {

	/** View. */
	VIEW("View"),

	/** Edit. */
	EDIT("Edit"),

	/** Delete. */
	DELETE("Delete"),

	/** Edit architectures. */
	EDIT_ARCHITECTURES("Edit architectures"),

	/** Edit baselines. */
	EDIT_BASELINES("Edit baselines"),

	/** Edit issue metrics. */
	EDIT_ISSUE_METRICS("Edit issue metrics"),

	/** Edit project options. */
	EDIT_PROJECT_OPTION("Edit project options"),

	/** Assign roles. */
	EDIT_ROLES("Assign roles"),

	/** Perform external uploads. */
	EXTERNAL_UPLOADS("Perform external uploads"),

	/** Tolerate findings assessed red, or mark them as false positives. */
	EDIT_RED_FINDINGS_BLACKLIST("Edit blacklist of red findings"),

	/** Tolerate findings assessed yellow, or mark them as false positives. */
	EDIT_YELLOW_FINDINGS_BLACKLIST("Edit blacklist of yellow findings");

	/** The name shown to users. */
	public final String readableName;

	/** Constructor. */
	EProjectPermission(String readableName) {
		this.readableName = readableName;
	}
}
