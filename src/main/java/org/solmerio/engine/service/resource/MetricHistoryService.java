/*
 * Builds a resource's metric trend for an HTTP query. getEndCommit picks the branch and the end
 * time. getMetricHistory asks the commit index for the first-parent commits back from that end to
 * the start, turns the list around, and reads the resource's metric directory entry as of each
 * commit. parseTimestamp reads the start and end parameters as longs with defaults and rejects any
 * other text as a bad request.
 */
package org.solmerio.engine.service.resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils;
import org.solmerio.engine.service.base.AnalysisAwareQueryBasedCachingService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.shared.data.MetricTrendEntry;
import org.solmerio.engine.service.shared.data.User;

/**
 * The history of the metrics of a resource: its metric values at each commit along the first parents of the end
 * commit, from the parameter "start" (default: the first commit) to the parameter "end" (default: now) on the
 * branch of the parameter "t" (default: the default branch).
 */
public class MetricHistoryService {

	/** The parameter of the start of the history. */
	public static final String START_PARAMETER = "start";

	/** The parameter of the end of the history. */
	public static final String END_PARAMETER = "end";

	/** Returns the end of the history: the branch of the query's commit at the end timestamp, else now. */
	public static CommitDescriptor getEndCommit(HttpQuery query, CommitResolvingStorageSystem storageSystem, long now)
			throws StorageException, BadRequestException {
		// The commit parameter only supplies the branch; its timestamp is not used, and the end
		// time comes from the end parameter.
		UnresolvedCommitDescriptor commit = UnresolvedCommitDescriptorUtils
				.parseCommit(query.getStringParameter(AnalysisAwareQueryBasedCachingService.COMMIT_PARAMETER));
		String branch = null;
		if (commit != null) {
			branch = commit.getBranchName();
		}
		// Also reached when a commit is given without a branch name, in which case the project's
		// default branch is used.
		if (branch == null) {
			branch = storageSystem.openProjectIndex(CommitDescriptorIndex.class, null).getDefaultBranchName();
		}
		// For example, a commit on branch B with end=500 gives B at 500, and with no end it gives
		// B at the current time.
		return new CommitDescriptor(branch, parseTimestamp(query, END_PARAMETER, now));
	}

	/** Returns the metric values of the resource at each commit of the history, oldest first. */
	public static List<MetricTrendEntry> getMetricHistory(HttpQuery query, String uniformPath,
			CommitResolvingStorageSystem storageSystem, SchemaAwareStorageSystem globalStorageSystem, User user)
			throws StorageException, BadRequestException {
		// The current time is read once, here, as the default end.
		CommitDescriptor end = getEndCommit(query, storageSystem, System.currentTimeMillis());
		// One is subtracted from the start before it is passed as the lower limit of the history.
		// For example, start=1000 passes 999, and no start passes -1.
		List<CommitDescriptor> commits = storageSystem.openProjectIndex(CommitDescriptorIndex.class, null)
				.getCommitHistoryWithFirstParentCommits(end, parseTimestamp(query, START_PARAMETER, 0) - 1);
		// The index's list is reversed in place so that the trend entries come out oldest first.
		Collections.reverse(commits);
		List<MetricTrendEntry> history = new ArrayList<>();
		for (CommitDescriptor commit : commits) {
			// Each commit opens the metric index as of its own branch and timestamp, so there is
			// one index open and one read per commit.
			MetricDirectoryEntry entry = ResourceServiceUtils.openMetricDirectoryIndex(uniformPath, storageSystem,
					HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()))
					.getValue(uniformPath);
			// Commits at which the resource has no entry add no point, so the trend has gaps there
			// rather than empty values.
			if (entry != null) {
				history.add(new MetricTrendEntry(commit.getTimestamp(), entry.getValues()));
			}
		}
		return history;
	}

	/** Returns the timestamp of the parameter, or the default if it is missing. */
	private static long parseTimestamp(HttpQuery query, String parameter, long defaultValue)
			throws BadRequestException {
		String value = query.getStringParameter(parameter);
		// An empty parameter counts as missing and gets the default.
		if (value == null || value.isEmpty()) {
			return defaultValue;
		}
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			// Text that is not a long, such as "12a" or "1.5", becomes a bad request that names
			// the parameter.
			throw new BadRequestException("Not a valid timestamp for '" + parameter + "': " + value);
		}
	}
}
