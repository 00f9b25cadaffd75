/*
 * Lists the files changed by a merge request, with one change type per file. It takes the relevant
 * commits from the inherited merge-base info and loads their repository log entries. Missing
 * entries are logged and skipped, and entries from the repository identified as "external
 * analysis" are dropped. The per-file log entries of the remaining commits are then reduced to one
 * TokenElementChurnInfo per uniform path, based on the latest change, and the result is returned
 * as a sorted list.
 */
package com.melnevo.service.merge_request;

import com.melnevo.service.commits.DirectedCommitDeltaServiceBase;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.TokenElementChurnInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Creates a token element churn for a given merge request */
@ASolmeRioService(id = MergeRequestTokenElementChurnService.SERVICE_NAME, scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Provides a token element churn (i.e. the list of changed elements) for a given merge request.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "ArrayList<TokenElementChurnInfo>", description = "Returns a list of token element churn infos.")
public class MergeRequestTokenElementChurnService extends DirectedCommitDeltaServiceBase {

	/** Name of this service */
	static final String SERVICE_NAME = "merge-request-element-churn/";

	@Override
	protected HttpResult processCommitDelta(HttpQuery query, CommitDescriptor sourceCommit,
			CommitDescriptor targetCommit) throws StorageException, ServiceException {
		// The loop below pairs logEntries.get(i) with relevantCommits.get(i), so it relies on
		// getEntries returning one slot per commit in the same order, with null for missing
		// entries.
		List<CommitDescriptor> relevantCommits = getMergeBaseInfo().getRelevantCommits();
		List<RepositoryLogEntry> logEntries = openProjectIndex(RepositoryLogIndex.class, null)
				.getEntries(relevantCommits);
		List<RepositoryLogEntry> existingLogEntries = new ArrayList<>();
		// For example, with three commits whose second entry is missing, one error is logged and
		// two entries are kept.
		for (int i = 0; i < logEntries.size(); i++) {
			RepositoryLogEntry logEntry = logEntries.get(i);
			if (logEntry == null) {
				getLogger().error("Did not find log entry for commit " + relevantCommits.get(i));
			} else {
				existingLogEntries.add(logEntry);
			}
		}

		// relevantCommits is replaced by the commits of the kept entries whose repository
		// identifier is not "external analysis", so file entries from those commits are never
		// fetched.
		relevantCommits = CollectionUtils.filterAndMap(existingLogEntries,
				(log) -> !log.getRepositoryIdentifier().equals("external analysis"), RepositoryLogEntry::getCommit);

		// The per-file entries of all remaining commits arrive in one list, which may contain
		// several entries for the same path.
		List<RepositoryLogFileEntry> logFileEntries = openProjectIndex(RepositoryLogFileIndex.class, null)
				.getEntriesByCommits(relevantCommits);
		return filterExternalUploadLogFileEntries(query, logFileEntries);
	}

	/**
	 * Sorts the given list in place by commit timestamp, then collapses it to one churn info per
	 * uniform path.
	 */
	private HttpResult filterExternalUploadLogFileEntries(HttpQuery query,
			List<RepositoryLogFileEntry> logFileEntries) {
		// Keyed by uniform path, so a later entry for the same path replaces an earlier one.
		Map<String, TokenElementChurnInfo> churnInfos = new HashMap<>();

		// sorted by commit timestamp so that the latest change of each path wins
		logFileEntries.sort(Comparator.comparing(CommitAssociatedObjectBase::getCommit, CommitDescriptor.BY_TIMESTAMP_COMPARATOR));
		// Because entries are visited oldest first, the last change wins. For example, a.java
		// edited and then deleted becomes DELETE, while a.java deleted and then changed again
		// becomes EDIT. Every entry that is not a deletion, including additions, is reported as
		// EDIT.
		for (RepositoryLogFileEntry logFileEntry : logFileEntries) {
			String uniformPath = logFileEntry.getUniformPath();
			if (logFileEntry.isDeleted()) {
				churnInfos.put(uniformPath, new TokenElementChurnInfo(uniformPath, ERepositoryChangeType.DELETE));
				continue;
			}
			churnInfos.put(uniformPath, new TokenElementChurnInfo(uniformPath, ERepositoryChangeType.EDIT));
		}
		// The values are sorted before serialization, so the output order does not follow HashMap
		// iteration order.
		return serializeObjectToHttp(CollectionUtils.sort(churnInfos.values()), query);
	}
}
