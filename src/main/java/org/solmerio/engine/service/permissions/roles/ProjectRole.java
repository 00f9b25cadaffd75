/*
 * Role whose permissions apply to projects. The constructor is the JSON creator and hands the base
 * class the enum type, so the permissions can be stored in an EnumSet.
 */
package org.solmerio.engine.service.permissions.roles;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

/** A role that grants permissions on projects. */
public class ProjectRole extends RoleBase<EProjectPermission> {

	/** Constructor. */
	@JsonCreator
	public ProjectRole(@JsonProperty("name") String name, @JsonProperty("description") String description,
			@JsonProperty("permissions") Set<EProjectPermission> permissions) {
		// Passing the enum class is needed because the base class builds its EnumSet before it has
		// seen any element.
		super(name, description, permissions, EProjectPermission.class);
	}
}
