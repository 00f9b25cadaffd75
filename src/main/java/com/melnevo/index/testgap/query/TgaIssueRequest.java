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
 * The test gaps of an issue: the methods of the files that the commits naming the issue changed, over the interval
 * from just before the first of those commits to the last one.
 */
public class TgaIssueRequest extends TgaRequestBase {

	/** The commits that name the issue, in time order. */
	private final List<CommitDescriptor> issueCommits;

	/** Constructor. */
	private TgaIssueRequest(List<CommitDescriptor> issueCommits, CoverageSourceParameterBase coverageParameters,
			ISolmeRioServiceInfo serviceInfo) throws StorageException {
		super(issueCommits.isEmpty() ? new CommitDescriptor(null, HistoryAccessOption.HEAD)
				: issueCommits.get(issueCommits.size() - 1),
				issueCommits.isEmpty() ? 0 : issueCommits.get(0).getTimestamp() - 1, coverageParameters, serviceInfo);
		this.issueCommits = issueCommits;
	}

	/** Creates the request of the issue. */
	public static TgaIssueRequest createRequest(String issueId, CoverageSourceParameterBase coverageParameters,
			IssueTgaParameters issueTgaParameters, ISolmeRioServiceInfo serviceInfo,
			RepositoryCommitIssueMappingIndexCache mappingIndexCache) throws StorageException {
		List<CommitDescriptor> commits = mappingIndexCache.getCommitsForIssue(issueId);
		commits.sort(Comparator.comparingLong(CommitDescriptor::getTimestamp));
		return new TgaIssueRequest(commits, coverageParameters, serviceInfo);
	}

	/** {@inheritDoc} */
	@Override
	protected PairList<String, List<MethodInfo>> fetchMethods(MethodInfoIndex endIndex) throws StorageException {
		PairList<String, List<MethodInfo>> result = new PairList<>();
		if (issueCommits.isEmpty()) {
			return result;
		}
		Set<String> paths = new TreeSet<>();
		for (RepositoryLogFileEntry entry : storage.openProjectIndex(RepositoryLogFileIndex.class, null)
				.getEntriesByCommits(issueCommits)) {
			paths.add(entry.getUniformPath());
		}
		for (String path : paths) {
			List<MethodInfo> methods = endIndex.getMethods(path);
			if (!methods.isEmpty()) {
				result.add(path, methods);
			}
		}
		return result;
	}

	/** Returns null: the request names no path. */
	@Override
	public String getPathPrefix() {
		return null;
	}
}
