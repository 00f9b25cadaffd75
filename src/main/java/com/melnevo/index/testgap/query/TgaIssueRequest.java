/*
 * Builds the test gap request of an issue. The commits linked to the issue are sorted by time. The
 * baseline lies just before the first of them, and by default coverage runs up to the head of the
 * last commit's branch. The methods are those of every file any of the commits touched, taken as
 * they stand at the last commit. The base class compares them with the baseline and checks their
 * execution.
 */
package com.melnevo.index.testgap.query;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;

import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndexCache;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.lib.commons.collections.PairList;

/**
 * The test gaps of an issue: the methods of the files that the commits naming the issue changed, as they are at the
 * last of those commits, changed since just before the first of them, and executed from then up to the end of the
 * request.
 */
public class TgaIssueRequest extends TgaRequestBase {

	/** The id of the issue. */
	private final String issueId;

	/** The commits that name the issue, in time order. */
	private final List<CommitDescriptor> issueCommits;

	/** Constructor. */
	private TgaIssueRequest(String issueId, List<CommitDescriptor> issueCommits, CommitDescriptor endCommit,
			CoverageSourceParameterBase coverageParameters, ISolmeRioServiceInfo serviceInfo) throws StorageException {
		// The baseline is one before the earliest commit's timestamp, so the baseline index shows
		// the code just before the issue work began. For example, a first commit at 1000 gives a
		// baseline of 999. With no commits the baseline is 0, and the interval starts at the
		// earliest possible time.
		super(endCommit, issueCommits.isEmpty() ? 0 : issueCommits.get(0).getTimestamp() - 1, coverageParameters,
				serviceInfo);
		this.issueId = issueId;
		// These commits must already be sorted by timestamp, because the constructor and
		// fetchMethods take the first and last entries as the earliest and latest.
		this.issueCommits = issueCommits;
	}

	/** Creates the request of the issue, with the coverage up to the head of the branch of its last commit. */
	public static TgaIssueRequest createRequest(String issueId, CoverageSourceParameterBase coverageParameters,
			IssueTgaParameters issueTgaParameters, ISolmeRioServiceInfo serviceInfo,
			RepositoryCommitIssueMappingIndexCache mappingIndexCache) throws StorageException {
		// A null end commit makes the other overload use the head of the issue's last branch.
		return createRequest(issueId, null, coverageParameters, serviceInfo, mappingIndexCache);
	}

	/**
	 * Creates the request of the issue, with the coverage up to the end commit (if null, the head of the branch of the
	 * issue's last commit).
	 */
	public static TgaIssueRequest createRequest(String issueId, CommitDescriptor endCommit,
			CoverageSourceParameterBase coverageParameters, ISolmeRioServiceInfo serviceInfo,
			RepositoryCommitIssueMappingIndexCache mappingIndexCache) throws StorageException {
		List<CommitDescriptor> commits = mappingIndexCache.getCommitsForIssue(issueId);
		// Sorting is required: the first entry sets the baseline and the last sets the default
		// branch and the state the methods are read in.
		commits.sort(Comparator.comparingLong(CommitDescriptor::getTimestamp));
		if (endCommit == null) {
			// With no commits, the branch name is null, so the head of a null branch is used.
			endCommit = new CommitDescriptor(commits.isEmpty() ? null : commits.get(commits.size() - 1).getBranchName(),
					HistoryAccessOption.HEAD);
		}
		return new TgaIssueRequest(issueId, commits, endCommit, coverageParameters, serviceInfo);
	}

	/** {@inheritDoc} */
	@Override
	protected PairList<String, List<MethodInfo>> fetchMethods(MethodInfoIndex endIndex) throws StorageException {
		PairList<String, List<MethodInfo>> result = new PairList<>();
		// An issue without commits has no changed files, so the request covers no methods.
		if (issueCommits.isEmpty()) {
			return result;
		}
		CommitDescriptor lastCommit = issueCommits.get(issueCommits.size() - 1);
		// Methods are read as of the last issue commit on its own branch, not at the request's end
		// commit. Code changed after the issue work is therefore judged in the version the issue
		// left it in.
		MethodInfoIndex issueIndex = storage.openProjectIndex(MethodInfoIndex.class,
				HistoryAccessOption.readTimestamp(lastCommit.getBranchName(), lastCommit.getTimestamp()));
		// A sorted set removes duplicates, so a file touched by several issue commits is read
		// once, and the paths come out in alphabetical order.
		Set<String> paths = new TreeSet<>();
		for (RepositoryLogFileEntry entry : storage.openProjectIndex(RepositoryLogFileIndex.class, null)
				.getEntriesByCommits(issueCommits)) {
			paths.add(entry.getUniformPath());
		}
		for (String path : paths) {
			List<MethodInfo> methods = issueIndex.getMethods(path);
			// Files with no methods at the last commit, such as deleted or non-code files, are
			// left out.
			if (!methods.isEmpty()) {
				result.add(path, methods);
			}
		}
		return result;
	}

	/** Returns null: the request names no path. */
	@Override
	public String getPathPrefix() {
		// null, not empty, because an empty prefix would mean the whole project.
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// The issue id serves as the readable name of the request.
		return issueId;
	}
}
