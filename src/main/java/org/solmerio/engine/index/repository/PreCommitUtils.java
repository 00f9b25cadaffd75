/*
 * Builds and recognizes pre-commit branch names, which are a fixed prefix followed by the user
 * name.
 */
package org.solmerio.engine.index.repository;

/** Names of the branches that hold a user's pre-commit analysis. */
public class PreCommitUtils {

	/** The prefix of the pre-commit branches. */
	private static final String PRECOMMIT_BRANCH_PREFIX = "__precommit__";

	/** Returns the name of the user's pre-commit branch. */
	public static String createPrecommitBranchName(String user) {
		// Example: user "u1" gives "__precommit__u1"; a null user gives "__precommit__null".
		return PRECOMMIT_BRANCH_PREFIX + user;
	}

	/** Returns whether the branch is a pre-commit branch. */
	public static boolean isPrecommitBranch(String branch) {
		// Any name with the prefix counts, however it was made; null gives false.
		return branch != null && branch.startsWith(PRECOMMIT_BRANCH_PREFIX);
	}
}
