/*
 * Pairs the roles that can be assigned on some instance with the assignments made there, for JSON
 * output. The roles are typed only as Collection<?>, so one class can carry any kind of role.
 */
package org.solmerio.engine.service.permissions;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.List;

/** The roles that can be assigned on an instance, and the assignments it has. */
public class RolesWithAssignments {

	/** The roles that can be assigned. */
	@JsonProperty("roles")
	public final Collection<?> roles;

	/** The assignments. */
	@JsonProperty("assignments")
	public final List<RoleAssignment> assignments;

	/** Constructor. */
	public RolesWithAssignments(Collection<?> roles, List<RoleAssignment> assignments) {
		this.roles = roles;
		this.assignments = assignments;
	}
}
