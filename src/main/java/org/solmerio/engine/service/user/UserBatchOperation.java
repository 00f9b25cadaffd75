/*
 * Describes a batch user operation read from JSON, namely the names of the users to delete.
 */
package org.solmerio.engine.service.user;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/** An operation on several users at once: the users to delete. */
public class UserBatchOperation {

	/** The names of the users to delete. */
	@JsonProperty("usersToDelete")
	public final List<String> usersToDelete;

	/** Constructor. */
	@JsonCreator
	public UserBatchOperation(@JsonProperty("usersToDelete") List<String> usersToDelete) {
		// A missing or null list becomes an empty one, so callers can iterate it without a null
		// check.
		this.usersToDelete = usersToDelete == null ? new ArrayList<>() : usersToDelete;
	}
}
