/*
 * Names the kinds of entity that have their own basic permissions. UserPermissions keeps one
 * lookup per constant, PermissionUtils maps subject types to USERS or GROUPS, and readableName
 * goes into error messages.
 */
package org.solmerio.engine.service.permissions.roles;

/** The kinds of entity that basic permissions apply to. */
public enum EBasicPermissionScope {

	/** analysis profile. */
	ANALYSIS_PROFILES("analysis profile"),

	/** external tool account. */
	EXTERNAL_TOOL_ACCOUNTS("external tool account"),

	/** group. */
	GROUPS("group"),

	/** metric threshold configuration. */
	METRIC_THRESHOLD_CONFIGURATIONS("metric threshold configuration"),

	/** report. */
	REPORTS("report"),

	/** user. */
	USERS("user");

	/** The name shown to users. */
	public final String readableName;

	/** Constructor. */
	EBasicPermissionScope(String readableName) {
		this.readableName = readableName;
	}
}
