/*
 * Carries, for JSON output, every global role together with the names of those assigned to one
 * subject. Both lists are stored as given, and assignedRoles holds role names, not role objects.
 */
package org.solmerio.engine.service.permissions.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.solmerio.engine.service.permissions.roles.GlobalRole;

/** The global roles, and the names of those assigned to one subject. */
public class GlobalRolesWithAssignments {

	/** The global roles. */
	@JsonProperty("roles")
	public final List<GlobalRole> roles;

	/** The names of the global roles assigned to the subject. */
	@JsonProperty("assignedRoles")
	public final List<String> assignedRoles;

	/** Constructor. */
	public GlobalRolesWithAssignments(List<GlobalRole> roles, List<String> assignedRoles) {
		this.roles = roles;
		this.assignedRoles = assignedRoles;
	}
}
