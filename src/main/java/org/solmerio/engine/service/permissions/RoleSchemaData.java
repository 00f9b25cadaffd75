/*
 * Carries the global and project roles to clients as JSON. Unlike RoleSchema it has no creator
 * constructor, and it stores the lists as given, so later changes to them show in what is sent.
 */
package org.solmerio.engine.service.permissions;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.solmerio.engine.service.permissions.roles.GlobalRole;
import org.solmerio.engine.service.permissions.roles.ProjectRole;

/** The global and project roles, as sent to clients. */
public class RoleSchemaData {

	/** The global roles. */
	@JsonProperty("globalRoles")
	public final List<GlobalRole> globalRoles;

	/** The project roles. */
	@JsonProperty("projectRoles")
	public final List<ProjectRole> projectRoles;

	/** Constructor. */
	public RoleSchemaData(List<GlobalRole> globalRoles, List<ProjectRole> projectRoles) {
		this.globalRoles = globalRoles;
		this.projectRoles = projectRoles;
	}
}
