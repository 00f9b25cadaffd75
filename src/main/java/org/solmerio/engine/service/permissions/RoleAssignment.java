/*
 * Holds one role assignment, read from and written to JSON through its creator constructor.
 * Nothing here checks the values, so a field missing from the JSON stays null until
 * PermissionUtils.checkRoleChange rejects it.
 */
package org.solmerio.engine.service.permissions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.ESubjectType;

/** A role assigned to a user or group. */
public class RoleAssignment {

	/** The name of the role. */
	@JsonProperty("roleName")
	public final String roleName;

	/** The type of the subject. */
	@JsonProperty("subjectType")
	public final ESubjectType subjectType;

	/** The user or group name. */
	@JsonProperty("subjectId")
	public final String subjectId;

	/** Constructor. */
	@JsonCreator
	public RoleAssignment(@JsonProperty("roleName") String roleName,
			@JsonProperty("subjectType") ESubjectType subjectType, @JsonProperty("subjectId") String subjectId) {
		// Values are kept as given, including null.
		this.roleName = roleName;
		this.subjectType = subjectType;
		this.subjectId = subjectId;
	}
}
