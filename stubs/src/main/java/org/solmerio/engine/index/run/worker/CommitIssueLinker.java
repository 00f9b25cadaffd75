// Stand-in for the analysis engine's linking of commits to issues: the ids of issues (e.g. "SHOP-12") that a
// commit message names are recorded for the commit.
package org.solmerio.engine.index.run.worker;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/** Records the issues that commit messages name. */
public class CommitIssueLinker {

	/** An issue id: a project key in capitals, a dash and a number. */
	private static final Pattern ISSUE_ID = Pattern.compile("\\b[A-Z][A-Z0-9_]+-\\d+\\b");

	/** Records the issue ids of the message for the commit, if there are any. */
	public static void link(CommitResolvingStorageSystem storage, CommitDescriptor commit, String message)
			throws StorageException {
		List<String> issueIds = new ArrayList<>();
		Matcher matcher = ISSUE_ID.matcher(message);
		while (matcher.find()) {
			issueIds.add(matcher.group());
		}
		if (!issueIds.isEmpty()) {
			storage.openProjectIndex(RepositoryCommitIssueMappingIndex.class, null).addCommitIssues(commit, issueIds);
		}
	}
}
