package org.solmerio.engine.service.resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.AnalysisAwareQueryBasedCachingService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Returns the metric history commits for the requested timestamps of a resource.
 */
@ASolmeRioService(id = "metric-history-commits/", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns the full commits (with branch name) for points in time of a metric history trend.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<CommitDescriptor>", description = "Returns the commit descriptors for points in time on a history trend. The end point of the trend is given via the end parameter. The timestamps to look up are provided comma separated at the target.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = "end", description = "The end of the history range (in milliseconds since 1970). If not provided, end with current date."),
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") })
public class MetricHistoryCommitsService extends AnalysisAwareQueryBasedCachingService {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkReadCurrentProject();

		// result is not used; called only for its side effects
		determineHistoryOption(query);

		// The current time is the fallback end, as documented for the end parameter.
		CommitDescriptor endCommit = MetricHistoryService.getEndCommit(query, getProjectStorageSystem(), DateUtils.getNow().getTime());

		CommitDescriptorIndex commitDescriptorIndex = openCommitDescriptorIndex();
		// Snaps the end to the last actual commit at or before it, keeping the requested end if
		// none exists.
		CommitDescriptor realEnd = commitDescriptorIndex.getFirstActualCommitBeforeOrAt(endCommit, 0L).orElse(endCommit);
		List<CommitDescriptor> relevantCommits = commitDescriptorIndex.getCommitHistoryWithFirstParentCommits(realEnd, 0L);
		// The first parents are in reverse order ([child, ..., parent])
		Collections.reverse(relevantCommits);
		// We need the default branch name if the returned commit is not branch specific.
		String defaultBranchName = commitDescriptorIndex.getDefaultBranchName();

		// Lookup timestamps
		List<CommitDescriptor> result = new ArrayList<>();
		// The target holds comma-separated timestamps. The results keep the input order, one per
		// timestamp.
		for (String timestampString : query.getTarget().split(",")) {
			try {
				long timestamp = Long.parseLong(timestampString.trim());
				result.add(lookupTimestampForTrend(timestamp, relevantCommits, defaultBranchName));
			} catch (NumberFormatException e) {
				// One malformed timestamp fails the whole request.
				throw new BadRequestException("Not a valid timestamp: " + timestampString);
			}
		}

		return serializeObjectToHttp(result, query);
	}

	/** Looks up the relevant commit for this trend point. */
	private static CommitDescriptor lookupTimestampForTrend(long timestamp, List<CommitDescriptor> commits, String defaultBranchName) {
		// The binary search needs ascending timestamps, which is why the list is reversed above.
		// Only timestamps are compared, so the probe's lack of a branch does not matter.
		int index = Collections.binarySearch(commits, CommitDescriptor.createUnbranchedDescriptor(timestamp),
				Comparator.comparingLong(CommitDescriptor::getTimestamp));

		// On an exact hit, the stored commit is returned with its own branch.
		if (index >= 0) {
			return commits.get(index);
		}

		// Converts the negative result into the insertion point. For example, with timestamps
		// [10,20,30], looking up 25 yields -3, so index becomes 2 and the preceding commit is the
		// one at 20.
		index = -index - 1;
		if (index == 0) {
			// The timestamp is before any commits of the trend.
			// Show values from the beginning of the default branch
			return new CommitDescriptor(defaultBranchName, timestamp);
		} else {
			// The timestamp is between two commits. Show values of "previous" commit
			String branchName = commits.get(index - 1).getBranchName();
			// Keeps the requested timestamp but takes the branch of the preceding commit.
			return new CommitDescriptor(branchName, timestamp);
		}
	}

}
