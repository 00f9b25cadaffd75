/*
 * Holds the global and project roles, read from JSON or built by createDefault, and finds a role
 * by name with a linear scan. The constructor copies both lists into new ArrayLists, so the schema
 * never keeps the caller's lists, not even the immutable ones createDefault passes in. The getters
 * hand out those internal lists themselves, so changes made through them change the schema.
 */
package org.solmerio.engine.service.permissions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.permissions.roles.GlobalRole;
import org.solmerio.engine.service.permissions.roles.ProjectRole;
import org.solmerio.engine.service.permissions.roles.RoleBase;

/** The global and project roles that exist. */
public class RoleSchema {

	/** The global roles. */
	@JsonProperty("globalRoles")
	private final List<GlobalRole> globalRoles;

	/** The project roles. */
	@JsonProperty("projectRoles")
	private final List<ProjectRole> projectRoles;

	/** Constructor. */
	@JsonCreator
	public RoleSchema(@JsonProperty("globalRoles") List<GlobalRole> globalRoles,
			@JsonProperty("projectRoles") List<ProjectRole> projectRoles) {
		// A null list makes the ArrayList copy throw a NullPointerException, so both lists are
		// required.
		this.globalRoles = new ArrayList<>(globalRoles);
		this.projectRoles = new ArrayList<>(projectRoles);
	}

	/**
	 * Returns the schema of a new server: the global role that grants every global permission,
	 * the project role that grants every project permission and a project role for viewing.
	 */
	public static RoleSchema createDefault() {
		// Each allOf set grows with its enum, so a permission added later goes to the
		// administrator and project administrator roles without a change here; the viewer role
		// gets only VIEW.
		return new RoleSchema(
				List.of(new GlobalRole(PermissionIndex.ADMINISTRATOR_ROLE, "May do everything.",
						EnumSet.allOf(EGlobalPermission.class))),
				List.of(new ProjectRole(PermissionIndex.PROJECT_ADMIN_ROLE, "May do everything with the project.",
						EnumSet.allOf(EProjectPermission.class)),
						new ProjectRole(PermissionIndex.PROJECT_VIEWER_ROLE, "May view the project.",
								EnumSet.of(EProjectPermission.VIEW))));
	}

	/** Returns the global roles. */
	public List<GlobalRole> getGlobalRoles() {
		return globalRoles;
	}

	/** Returns the project roles. */
	public List<ProjectRole> getProjectRoles() {
		return projectRoles;
	}

	/** Returns the global role of that name, or null. */
	public GlobalRole getGlobalRole(String name) {
		return findRole(globalRoles, name);
	}

	/** Returns the project role of that name, or null. */
	public ProjectRole getProjectRole(String name) {
		return findRole(projectRoles, name);
	}

	/** Returns the role of that name, or null. */
	private static <R extends RoleBase<?>> R findRole(List<R> roles, String name) {
		// The first role whose name equals the given one wins, so with duplicate names the later
		// roles are never found.
		for (R role : roles) {
			if (role.getName().equals(name)) {
				return role;
			}
		}
		return null;
	}
}
