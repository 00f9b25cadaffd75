/*
 * Groups, for JSON output, the role names held by one user or group: global roles as a flat list
 * and project roles as lists keyed by project. All four values are stored as given, not copied,
 * and nothing here checks them.
 */
package org.solmerio.engine.service.permissions;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.ESubjectType;

/**
 * The roles assigned to one subject: its global roles and its project roles by project. The
 * project roles that hold on all projects are listed under the empty project name.
 */
public class SubjectRoleAssignments {

	/** The user or group name. */
	@JsonProperty("subjectId")
	public final String subjectId;

	/** The type of the subject. */
	@JsonProperty("subjectType")
	public final ESubjectType subjectType;

	/** The names of the global roles. */
	@JsonProperty("globalRoles")
	public final List<String> globalRoles;

	/** The names of the project roles by project id. */
	@JsonProperty("projectRoles")
	public final Map<String, List<String>> projectRoles;

	/** Constructor. */
	public SubjectRoleAssignments(String subjectId, ESubjectType subjectType, List<String> globalRoles,
			Map<String, List<String>> projectRoles) {
		this.subjectId = subjectId;
		this.subjectType = subjectType;
		this.globalRoles = globalRoles;
		this.projectRoles = projectRoles;
	}
}
