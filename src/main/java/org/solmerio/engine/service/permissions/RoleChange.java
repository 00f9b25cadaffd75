/*
 * Carries the assignments to add and to remove in one request body. The lists are stored as given,
 * not copied. Either may be null after deserialisation, and PermissionUtils.checkRoleChange
 * rejects that.
 */
package org.solmerio.engine.service.permissions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/** Role assignments to add and to remove. */
public class RoleChange {

	/** The assignments to add. */
	@JsonProperty("added")
	public final List<RoleAssignment> added;

	/** The assignments to remove. */
	@JsonProperty("removed")
	public final List<RoleAssignment> removed;

	/** Constructor. */
	@JsonCreator
	public RoleChange(@JsonProperty("added") List<RoleAssignment> added,
			@JsonProperty("removed") List<RoleAssignment> removed) {
		this.added = added;
		this.removed = removed;
	}
}
