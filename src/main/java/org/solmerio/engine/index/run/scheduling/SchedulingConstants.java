/*
 * Recognizes the maintenance pseudo project by its fixed name, and recognizes pre-commit branches
 * by handing the branch name to PreCommitUtils.
 */
package org.solmerio.engine.index.run.scheduling;

import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;

/** Names the scheduler gives special meaning to. */
public class SchedulingConstants {

	/** The pseudo project that the maintenance jobs run in. */
	public static final String MAINTENANCE_PROJECT = "##maintenance##";

	/** Returns whether the project is the pseudo project of the maintenance jobs. */
	public static boolean isMaintenance(String project) {
		// Calling equals on the constant makes a null project return false instead of throwing.
		return MAINTENANCE_PROJECT.equals(project);
	}

	/** Returns whether the commit lies on a branch that progress reports leave out: a pre-commit branch. */
	public static boolean isOnIgnoredBranch(CommitDescriptor commit) {
		return PreCommitUtils.isPrecommitBranch(commit.getBranchName());
	}
}
