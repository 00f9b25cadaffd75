/*
 * Lists the files changed by all commits linked to one issue, with history information added. The
 * issue ID comes from the request target and must exist in the project's issue index. The issue's
 * commits come from the commit-issue mapping; their log file entries are fetched in one call and
 * grouped by commit. Each group is augmented against an element history index opened at that
 * commit's branch and timestamp, and the results for all commits are joined into one list.
 */
package com.melnevo.service.issues;

import com.melnevo.index.issues.IssueIndex;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileHistoryEntry;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.repository.RepositoryLogFileUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Service that returns the files affected by commits for a given {@link MelnevoIssue}.
 */
@ASolmeRioService(id = "issue-affected-files", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Returns the files affected by the commits to a given issue.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<RepositoryLogFileHistoryEntry>", description = "The list of files affected by the issue")
public class IssueAffectedFilesService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Read access to the current project is checked before any index is opened.
		getPermissions().checkReadCurrentProject();

		String issueId = query.getTarget();

		IssueIndex issueIndex = openProjectIndex(IssueIndex.class, null);
		MelnevoIssue issue = issueIndex.getValue(issueId);
		// An unknown ID ends in a not-found error rather than an empty list.
		if (issue == null) {
			throw new ServiceNotFoundException("No such issue: " + issueId);
		}

		RepositoryCommitIssueMappingIndex commitMappingIndex = openProjectIndex(RepositoryCommitIssueMappingIndex.class, null);
		RepositoryLogFileIndex logFileIndex = IndexUtils.openRepositoryLogFileIndex(getProjectStorageSystem());

		List<CommitDescriptor> commits = commitMappingIndex.getCommitsForIssue(issueId);
		List<RepositoryLogFileHistoryEntry> affectedFiles = new ArrayList<>();
		ListMap<CommitDescriptor, RepositoryLogFileEntry> entriesByCommit = new ListMap<>();
		// Grouping lets all entries of one commit share a single history index opened at that
		// commit's point in time.
		logFileIndex.getEntriesByCommits(commits).forEach(entry -> entriesByCommit.add(entry.getCommit(), entry));
		for (CommitDescriptor commit : entriesByCommit.getKeys()) {
			List<RepositoryLogFileEntry> logFileEntries = entriesByCommit.getCollection(commit);
			// A separate history index is opened for each commit, at its branch and timestamp, so
			// files are augmented with their state as of that commit.
			ElementHistoryIndex historyIndex = openProjectIndex(ElementHistoryIndex.class,
					HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
			affectedFiles.addAll(RepositoryLogFileUtils.augmentWithHistoryInformation(logFileEntries, historyIndex));
		}
		// With no grouped entries the loop does nothing, and an empty list is serialized.
		return serializeObjectToHttp(affectedFiles, query);
	}

}
