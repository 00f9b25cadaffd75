/*
 * Extends an issue with its assignee resolved to a user through the alias lookup, done once in the
 * constructor. resolveUsers maps a whole list this way into a new list and leaves the input
 * unchanged.
 */
package com.melnevo.service.issues;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;

import com.fasterxml.jackson.annotation.JsonProperty;

/** An issue with its assignee resolved to a user of this server (by user name or alias). */
public class UserResolvedMelnevoIssue extends MelnevoIssue {

	/** The assignee as a user, or null. */
	@JsonProperty("resolvedAssignee")
	private final User resolvedAssignee;

	/** Constructor. */
	public UserResolvedMelnevoIssue(MelnevoIssue issue, UserAliasLookup userAliasLookup) {
		// The superclass copy constructor takes over the issue's own fields before the assignee is
		// resolved.
		super(issue);
		this.resolvedAssignee = userAliasLookup.resolveUserAndSanitize(issue.getAssignee());
	}

	/** Returns the assignee as a user, or null. */
	public User getResolvedAssignee() {
		return resolvedAssignee;
	}

	/** Returns the issues with resolved assignees, in order; null stays null. */
	public static List<MelnevoIssue> resolveUsers(List<MelnevoIssue> issues, UserAliasLookup userAliasLookup) {
		List<MelnevoIssue> resolved = new ArrayList<>();
		for (MelnevoIssue issue : issues) {
			// Null entries stay null in place, so the result has the same length and positions as
			// the input.
			resolved.add(issue == null ? null : new UserResolvedMelnevoIssue(issue, userAliasLookup));
		}
		return resolved;
	}
}
