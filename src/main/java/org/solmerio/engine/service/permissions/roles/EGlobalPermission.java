/*
 * Lists the server-wide permissions, which ServicePermissions checks against the set held in
 * UserPermissions. The default administrator role from RoleSchema.createDefault is built with
 * allOf, so every constant here, including one added later, goes to it without further change.
 * CREATE_PROJECTS is also what checkConfigureProjects requires.
 */
package org.solmerio.engine.service.permissions.roles;

/** Permissions that hold for the whole server. */
public enum EGlobalPermission {

	/** Access administrative services. */
	ACCESS_ADMINISTRATIVE_SERVICES("Access administrative services"),

	/** Administer dashboards. */
	ADMIN_DASHBOARDS("Administer dashboards"),

	/** Backup. */
	BACKUP("Backup"),

	/** Create analysis profiles. */
	CREATE_ANALYSIS_PROFILES("Create analysis profiles"),

	/** Create external tool accounts. */
	CREATE_EXTERNAL_TOOL_ACCOUNTS("Create external tool accounts"),

	/** Create groups. */
	CREATE_GROUPS("Create groups"),

	/** Create metric threshold configurations. */
	CREATE_METRIC_THRESHOLD_CONFIGURATIONS("Create metric threshold configurations"),

	/** Create projects. */
	CREATE_PROJECTS("Create projects"),

	/** Create quality reports. */
	CREATE_QUALITY_REPORTS("Create quality reports"),

	/** Create support request. */
	CREATE_SUPPORT_REQUEST("Create support request"),

	/** Create users. */
	CREATE_USERS("Create users"),

	/** Edit external findings schema. */
	EDIT_EXTERNAL_FINDINGS_SCHEMA("Edit external findings schema"),

	/** Edit external metrics schema. */
	EDIT_EXTERNAL_METRICS_SCHEMA("Edit external metrics schema"),

	/** Assign global roles. */
	EDIT_GLOBAL_ROLES("Assign global roles"),

	/** Edit roles. */
	EDIT_ROLES("Edit roles"),

	/** Edit server options. */
	EDIT_SERVER_OPTIONS("Edit server options"),

	/** View system status. */
	VIEW_SYSTEM_STATUS("View system status");

	/** The name shown to users. */
	public final String readableName;

	/** Constructor. */
	EGlobalPermission(String readableName) {
		// readableName is the text put into UnauthorizedException when the permission is missing,
		// for example "The user lacks the global permission 'Backup'."
		this.readableName = readableName;
	}
}
