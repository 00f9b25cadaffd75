package org.solmerio.engine.service.repository;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.util.HistoryUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * A service that provides information about the last change for a given file.
 */
@ASolmeRioService(id = "repository-log-last-change", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns the entry for the last change containing the given file (or null).")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "RepositoryLogEntry", description = "The value after the slash is interpreted as a uniform path.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "t", description = "If this is provided, the latest log entry at the given time or earlier is returned. Otherwise, the latest available log entry is returned."),
		@ASolmeRioServiceParameterDoc(name = "excludeExternalUploads", description = "Whether external uploads (e.g. test coverage uploads) should be ignored for the last change date. Default is false", required = false)
})
public class ElementLastChangeService extends SolmeRioServiceBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		query.checkMethod(EHttpMethod.GET);
		CommitDescriptor endCommit = parseCommit(query.getStringParameter("t"));
		boolean excludeExternalUploads = query.getBooleanParameter("excludeExternalUploads");
		// An absent result is serialized as null, which matches the documented "(or null)" answer.
		return serializeObjectToHttp(
				findLastChangeForElement(query.getTarget(), endCommit, excludeExternalUploads, getProjectStorageSystem())
						.orElse(null),
				query);
	}

	/**
	 * Given a uniform path this method returns the corresponding log entry for the last change the element has seen.
	 *
	 * @param uniformPath
	 *            The repository path of the target element.
	 * @param excludeExternalUploads
	 *            If true, this will find the last code commit for the element in the code analysis commit history.
	 *            By default, when false, it will find the last modification timestamp the ElementHistoryIndex knows
	 *            for an element, which <i>also</i> includes all external uploads of metrics, findings, and coverage.
	 * @throws StorageException
	 *             if accessing the storage fails.
	 */
	public static Optional<RepositoryLogEntry> findLastChangeForElement(String uniformPath, CommitDescriptor endCommit,
			boolean excludeExternalUploads, SchemaAwareStorageSystem projectStorageSystem) throws StorageException {

		// Reading at the end commit's branch and timestamp makes the stored value the latest
		// change at or before that commit.
		ElementHistoryIndex elementHistoryIndex = projectStorageSystem.openProjectIndex(ElementHistoryIndex.class,
				HistoryAccessOption.readTimestamp(endCommit.getBranchName(), endCommit.getTimestamp()));
		ElementHistoryEntry lastEntry = elementHistoryIndex.getValue(uniformPath);

		// An element with no history up to the end commit has no last change.
		if (lastEntry == null) {
			return Optional.empty();
		}

		// Unlike the element history above, the log index is opened with no history access option.
		RepositoryLogIndex repoLogIndex = projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null);
		RepositoryLogEntry result = repoLogIndex.getEntry(lastEntry.getCommit());

		// A commit in the element history without a log entry is reported as no known change.
		if (result == null) {
			return Optional.empty();
		}

		// The full history is scanned only when the latest change came from an external upload.
		// Otherwise the single lookup stands. This literal must match the one in
		// findCodeCommitInRawStore.
		if (excludeExternalUploads && result.getRepositoryIdentifier()
				.equals("external analysis")) {
			return findCodeCommitInRawStore(uniformPath, endCommit, repoLogIndex, projectStorageSystem);
		}
		return Optional.of(result);
	}

	/**
	 * Searches for the last <b>code</b> commit that changed the given element in the raw store of the
	 * {@link ElementHistoryIndex}. The last change found in the {@link ElementHistoryIndex} might be caused by one or
	 * more uploads for external data, like coverage, findings, and external metrics. Therefore, all history entries of
	 * the element up to the end commit are collected, their commits are looked up in the {@link RepositoryLogIndex},
	 * and the first log entry whose repository identifier does not denote an external analysis is returned.
	 *
	 * @param uniformPath
	 *            The repository path of the target element.
	 * @param endCommit
	 *            From which date we would like the last change for.
	 * @param repoLogIndex
	 *            Project specific repository log index.
	 * @throws StorageException
	 *             if accessing the storage fails.
	 */
	private static Optional<RepositoryLogEntry> findCodeCommitInRawStore(String uniformPath, CommitDescriptor endCommit,
			RepositoryLogIndex repoLogIndex, SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		IStore rawElementHistoryStore = projectStorageSystem.openStoreChecked("elementhistory",
				ElementHistoryIndex.class, projectStorageSystem, true, null);
		SchemaEntry schemaEntry = projectStorageSystem.getSchema().getEntry("elementhistory");
		// A lower bound of 0 collects the element's entries over its whole history up to the end
		// commit.
		List<ElementHistoryEntry> elementHistoryList = HistoryUtils.getEntryHistory(uniformPath, endCommit, 0L,
				projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null), rawElementHistoryStore,
				schemaEntry);
		List<CommitDescriptor> commits = elementHistoryList.stream()
				.map(CommitAssociatedObjectBase::getCommit).collect(Collectors.toList());
		// The loop reads logEntries by the index of commits, so it relies on getEntries returning
		// one slot per commit in the same order, null where no entry exists.
		List<RepositoryLogEntry> logEntries = repoLogIndex.getEntries(commits);
		// The first code commit in list order wins, so the order returned by getEntryHistory
		// decides which commit is reported.
		for (int i = 0; i < commits.size(); i++) {
			// A missing log entry is logged and skipped instead of ending the search.
			if (logEntries.get(i) == null) {
				LOGGER.error("No repository log entry found for commit " + commits.get(i));
			} else if (!"external analysis"
					.equals(logEntries.get(i).getRepositoryIdentifier())) {
				return Optional.of(logEntries.get(i));
			}
		}
		// This is reached when the history is empty or holds only external uploads and commits
		// without log entries.
		LOGGER.error("Did not find last change for " + uniformPath);
		return Optional.empty();
	}
}
