/*
 * Runs debug consistency checks on a project's finding indexes and returns the results as plain
 * text. process checks administrative access, then checks either the last repository log entry at
 * its branch head or, with the full-history parameter, every log entry at its own timestamp. For
 * each checked revision, performChecks writes a header, compares the churn count with the churn
 * list for that commit, and compares tracked findings with origin findings path by path through
 * their string forms. Every failed check goes through error, which sets the shared hadErrors flag
 * so that performChecks appends "consistent" only when that revision had no failure.
 */
package com.melnevo.service.findings;

import com.melnevo.index.tracking.FindingChurnCount;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Debug service for checking consistency in the finding index. */
@ASolmeRioService(id = "debug-finding-tracking-consistency.txt", type = ESolmeRioServiceType.DEBUG, scopes = {
		ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "This is a debugging service that runs a couple of consistency checks on the findings and tracked findings of a life instance and reports the results in textual form. "
		+ "Calling this service can potentially be very slow on large instances.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "plain text", description = "Returns the results of the consistency check.")
@ASolmeRioServiceParameterDoc(name = DebugFindingTrackingInfoService.FULL_HISTORY_PARAMETER, description = "If this is set to true, no only the head revision, but all revisions will be checked (very slow!).")
public class DebugFindingTrackingInfoService extends SolmeRioServiceBase {

	/** Parameter name. */
	public static final String FULL_HISTORY_PARAMETER = "full-history";

	/** Whether errors occurred. */
	private boolean hadErrors;

	/** Initialize instance. */
	public DebugFindingTrackingInfoService() {
		// The head-only path in process relies on this initial value, because only
		// checkFullHistory resets the flag before each revision.
		hadErrors = false;
	}

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Access is checked before any index is opened or any response text is built.
		getPermissions().checkAccessAdministrativeServices();
		StringBuilder responseText = new StringBuilder();

		RepositoryLogIndex logIndex = openProjectIndex(RepositoryLogIndex.class, null);
		if (query.getBooleanParameter(FULL_HISTORY_PARAMETER)) {
			checkFullHistory(logIndex, responseText);
		} else {
			// An empty log ends the request with a not-found error instead of returning an empty
			// report.
			List<RepositoryLogEntry> allEntries = logIndex.getEntries(0, Long.MAX_VALUE - 1);
			if (allEntries.isEmpty()) {
				throw new ServiceNotFoundException("No commits found!");
			}
			// The last entry of the returned list is the one checked, and its findings are read at
			// the head of its branch rather than at the entry's timestamp.
			RepositoryLogEntry latest = CollectionUtils.getLast(allEntries);
			performChecks(latest.getRevision() + " (" + latest.getCommit() + ")", latest.getCommit(),
					HistoryAccessOption.readHead(latest.getCommit().getBranchName()), responseText);
		}
		return new HttpResult(EMimeType.PLAIN, responseText.toString());
	}

	/** Check full history. */
	public void checkFullHistory(RepositoryLogIndex logIndex, StringBuilder responseText) throws StorageException {
		for (RepositoryLogEntry logEntry : logIndex.getEntries(0, Long.MAX_VALUE - 1)) {
			// Resetting the flag per entry makes each revision's line depend only on its own
			// checks; without it, one failure would suppress "consistent" for every later
			// revision.
			hadErrors = false;
			// Each entry is read at its own timestamp on its branch, so every log entry costs a
			// full pass over the churn and findings indexes.
			performChecks("rev. " + logEntry.getRevision(), logEntry.getCommit(), HistoryAccessOption
					.readTimestamp(logEntry.getCommit().getBranchName(), logEntry.getTimestamp()), responseText);
		}
	}

	/** Perform consistency checks. */
	private void performChecks(String revisionName, CommitDescriptor commit, HistoryAccessOption historyAccessOption,
			StringBuilder responseText) throws StorageException {
		responseText.append("Checking consistency in " + revisionName + " @ " + commit + ": ");
		checkChurnConsistency(commit, responseText);
		checkFindingsConsistency(historyAccessOption, responseText);

		// hadErrors is set only by error, so this reflects both the churn check and the findings
		// check of this revision.
		if (!hadErrors) {
			responseText.append("consistent");
		}
		responseText.append("\n");
	}

	/** Checks churn consistency. */
	private void checkChurnConsistency(CommitDescriptor commit, StringBuilder responseText) throws StorageException {
		FindingChurnCountIndex churnCountIndex = openProjectIndex(FindingChurnCountIndex.class, null);
		FindingChurnListIndex churnListIndex = openProjectIndex(FindingChurnListIndex.class, null);
		FindingChurnList churnList = churnListIndex.getEntry(commit);
		FindingChurnCount churnCount = churnCountIndex.getEntry(commit);

		// A commit with neither churn entry is accepted silently, while a commit that has only one
		// of the two is reported as an error.
		if (churnList == null && churnCount == null) {
			// Neither list nor count present, nothing to compare.
			return;
		} else if (churnList == null) {
			error("Churn list not available", responseText);
			return;
		} else if (churnCount == null) {
			error("Churn count not available", responseText);
			return;
		}

		// Both sides are rendered in the same format and compared as strings, e.g. a count of 3
		// added and 1 removed against a list with 3 added and 2 removed gives "added: 3, removed:
		// 1" versus "added: 3, removed: 2", which is reported.
		String countString = formatChurn(churnCount.getAddedFindings(), churnCount.getRemovedFindings());
		String listString = formatChurn(churnList.getAddedFindings().size(), churnList.getRemovedFindings().size());

		if (!countString.equals(listString)) {
			error("Churn inconsistent: count is '" + countString + "' while list is '" + listString + "'", responseText);
		}
	}

	/** Format churn. */
	private static String formatChurn(int addedFindings, int removedFindings) {
		return "added: " + addedFindings + ", removed: " + removedFindings;
	}

	/** Perform consistency checks for tracked findings. */
	private void checkFindingsConsistency(HistoryAccessOption historyAccessOption, StringBuilder responseText)
			throws StorageException {
		ListMap<String, String> trackedFindings = new ListMap<>();
		TrackedFindingsIndex trackedFindingsIndex = openProjectIndex(TrackedFindingsIndex.class, historyAccessOption);
		// The cast lets the index entries match appendFindings' List<T> parameter with T bound to
		// TrackedFinding, so tracked findings are converted exactly like origin findings.
		appendFindings(trackedFindingsIndex.getAllEntries().mapSecond(list -> (List<TrackedFinding>) list),
				trackedFindings);

		ListMap<String, String> originFindings = extractOriginFindings(historyAccessOption);

		// A copy of the tracked keys is taken so that removing origin keys does not alter the
		// tracked map; e.g. tracked paths {a, b} minus origin paths {a} leaves {b}, which is
		// reported.
		Set<String> trackedOnlyKeys = new HashSet<>(trackedFindings.getKeys());
		trackedOnlyKeys.removeAll(originFindings.getKeys());
		if (!trackedOnlyKeys.isEmpty()) {
			error("The following paths have tracked findings but no origin findings: "
					+ StringUtils.concat(trackedOnlyKeys, ", "), responseText);
		}

		// This comparison walks only origin paths, which is why tracked-only paths are reported
		// separately above.
		checkConsistencyOnListMaps(trackedFindings, originFindings, responseText);
	}

	/** Extract the origin findings for the given history access option. */
	private ListMap<String, String> extractOriginFindings(HistoryAccessOption historyAccessOption)
			throws StorageException {
		ListMap<String, String> originFindings = new ListMap<>();
		FindingsIndex findingsIndex = openProjectIndex(FindingsIndex.class, historyAccessOption);
		appendFindings(findingsIndex.getAllUniformPathsAndFindings(), originFindings);
		return originFindings;
	}

	/** Check consistency for two list maps. */
	private void checkConsistencyOnListMaps(ListMap<String, String> trackedFindings,
			ListMap<String, String> originFindings, StringBuilder responseText) {
		// An origin path that has no tracked findings gets an empty tracked list from
		// sortAndCheckNull, so all of its origin findings are listed as inconsistent.
		for (String key : originFindings.getKeys()) {
			List<String> originList = sortAndCheckNull(originFindings.getCollection(key));
			List<String> trackedList = sortAndCheckNull(trackedFindings.getCollection(key));

			// Sorting both lists makes the comparison ignore order but not duplicates, e.g. origin
			// [x, x] against tracked [x] still counts as inconsistent.
			if (!originList.equals(trackedList)) {
				error("Inconsistent entries for " + key + ":", responseText);
				for (String origin : originList) {
					error("   origin: " + origin, responseText);
				}
				for (String tracked : trackedList) {
					error("   tracked: " + tracked, responseText);
				}
			}
		}
	}

	/** Null-safe and sorting selection of a collection. */
	private static List<String> sortAndCheckNull(List<String> list) {
		// A missing key yields an empty list, so a path absent from one map compares as having no
		// findings rather than failing.
		if (list == null) {
			return CollectionUtils.emptyList();
		}
		return CollectionUtils.sort(list);
	}

	/**
	 * Append the findings to the given map. The key is the path the findings are defined for, the values are string
	 * representations of the findings.
	 */
	private static <T extends DetachedFinding> void appendFindings(PairList<String, List<T>> entries,
			ListMap<String, String> findings) {
		// Entries are read by index from the pair list, and findings from repeated paths
		// accumulate under the same key.
		for (int i = 0; i < entries.size(); ++i) {
			String path = entries.getFirst(i);
			List<T> list = entries.getSecond(i);

			// A null finding list adds nothing for its path, and neither does an empty one, since
			// add is called only once per finding.
			if (list != null) {
				for (T finding : list) {
					findings.add(path, convertFinding(finding));
				}
			}
		}
	}

	/** Convert a finding to a string representation. */
	private static String convertFinding(DetachedFinding finding) {
		// Findings are compared only through this string of location, category, group and message,
		// so fields outside it are not checked.
		return finding.getLocationString() + ": " + finding.getCategoryName() + "/" + finding.getGroupName() + ": "
				+ finding.getMessage();
	}

	/** Records an error message in the response. */
	private void error(String message, StringBuilder responseText) {
		// Each message begins a new indented line after the revision header, and setting the flag
		// stops performChecks from appending "consistent".
		hadErrors = true;
		responseText.append("\n   ");
		responseText.append(message);
	}

}
