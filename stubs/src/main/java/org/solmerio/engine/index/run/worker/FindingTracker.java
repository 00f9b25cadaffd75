// Stand-in for the analysis engine's finding tracking: follows the findings of each file from one commit of a branch
// to the next (and from the commit a branch starts at) by their group, message and the text of their line, and writes
// the tracked findings, their churn and the description of their types (from the CheckRegistry).
package org.solmerio.engine.index.run.worker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.codec.digest.DigestUtils;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.findings.FindingTypeDescription;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

import com.melnevo.index.tracking.FindingChurnCount;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import eu.cqse.check.framework.core.CheckInfo;
import eu.cqse.check.framework.core.registry.CheckRegistry;

/**
 * Tracks the findings of the commits of one branch, oldest first. A finding of a commit is the same as one of the
 * previous commit in the same file with the same group, message and line text; it keeps that one's id and birth.
 * A finding without such a partner is added (born), a previous one without partner is removed (dies). Findings kept
 * in a file whose content changed count as findings in changed code.
 */
public class FindingTracker {

	/** The property with the text of a finding's line. */
	public static final String LINE_PROPERTY = "line";

	/** The alive findings of the previous commit by uniform path. */
	private Map<String, List<TrackedFinding>> previousFindings = new TreeMap<>();

	/** The contents of the previous commit by uniform path. */
	private Map<String, String> previousContents = new HashMap<>();

	/** Whether this tracker wrote a commit; the first written commit gets the findings of all paths. */
	private boolean written;

	/**
	 * Tracks the findings of the commit's file contents; writes them, if asked, at the commit.
	 *
	 * @return the churn of the commit
	 */
	public FindingChurnList track(CommitDescriptor commit, Map<String, String> contents,
			CommitResolvingStorageSystem storage, boolean write) throws StorageException {
		FindingChurnList churn = new FindingChurnList(commit);
		Map<String, List<TrackedFinding>> findings = new TreeMap<>();
		TreeSet<String> paths = new TreeSet<>(contents.keySet());
		paths.addAll(previousFindings.keySet());
		for (String path : paths) {
			List<TrackedFinding> previous = previousFindings.getOrDefault(path, List.of());
			String content = contents.get(path);
			if (content != null && content.equals(previousContents.get(path))) {
				if (!previous.isEmpty()) {
					findings.put(path, previous);
				}
				continue;
			}
			List<TrackedFinding> current = new ArrayList<>();
			List<TrackedFinding> unmatched = new ArrayList<>(previous);
			if (content != null) {
				for (DetachedFinding finding : FindingsCheck.check(path, content)) {
					TrackedFinding partner = findPartner(unmatched, finding);
					if (partner == null) {
						TrackedFinding born = new TrackedFinding(createId(commit, finding, current.size()), finding,
								commit);
						churn.getAddedFindings().add(born);
						current.add(born);
					} else {
						unmatched.remove(partner);
						TrackedFinding kept = new TrackedFinding(partner.getId(), finding, partner.getBirthCommit());
						churn.getFindingsInChangedCode().add(kept);
						current.add(kept);
					}
				}
			}
			for (TrackedFinding dead : unmatched) {
				dead.setDeathCommit(commit);
				churn.getRemovedFindings().add(dead);
			}
			if (!current.isEmpty()) {
				findings.put(path, current);
			}
		}
		if (write) {
			write(commit, churn, findings, written ? Set.of() : findings.keySet(), storage);
			written = true;
		}
		previousFindings = findings;
		previousContents = contents;
		return churn;
	}

	/**
	 * Returns the churn of changing some files of a commit: the findings of the changed contents
	 * are tracked from the given findings of the parent commit in those files; the findings of the
	 * deleted paths are removed. Nothing is written.
	 */
	public static FindingChurnList trackChanges(CommitDescriptor commit, Map<String, List<TrackedFinding>> parentFindings,
			Map<String, String> changedContents, List<String> deletedPaths) throws StorageException {
		FindingTracker tracker = new FindingTracker();
		for (Map.Entry<String, List<TrackedFinding>> entry : parentFindings.entrySet()) {
			if (changedContents.containsKey(entry.getKey()) || deletedPaths.contains(entry.getKey())) {
				tracker.previousFindings.put(entry.getKey(), entry.getValue());
			}
		}
		return tracker.track(commit, changedContents, null, false);
	}

	/** Returns the unmatched previous finding with the same group, message and line text, or null. */
	private static TrackedFinding findPartner(List<TrackedFinding> unmatched, DetachedFinding finding) {
		for (TrackedFinding candidate : unmatched) {
			if (candidate.getGroupName().equals(finding.getGroupName())
					&& candidate.getMessage().equals(finding.getMessage()) && Objects.equals(
							candidate.getProperties().get(LINE_PROPERTY), finding.getProperties().get(LINE_PROPERTY))) {
				return candidate;
			}
		}
		return null;
	}

	/** Returns a new id: a hash of the birth commit, the finding and its position in the file. */
	private static String createId(CommitDescriptor commit, DetachedFinding finding, int position) {
		return DigestUtils.sha1Hex(commit + "|" + finding.getLocationString() + "|" + finding.getGroupName() + "|"
				+ finding.getMessage() + "|" + position).substring(0, 16).toUpperCase();
	}

	/**
	 * Writes the findings of the changed and the further paths, the changed findings by id and the churn at the
	 * commit.
	 */
	private static void write(CommitDescriptor commit, FindingChurnList churn,
			Map<String, List<TrackedFinding>> findings, Set<String> furtherPaths, CommitResolvingStorageSystem storage)
			throws StorageException {
		HistoryAccessOption option = HistoryAccessOption.readHeadWriteTimestamp(commit.getBranchName(),
				commit.getTimestamp());
		TrackedFindingsIndex byPath = storage.openProjectIndex(TrackedFindingsIndex.class, option);
		TrackedFindingsByIdIndex byId = storage.openProjectIndex(TrackedFindingsByIdIndex.class, option);
		TreeSet<String> changedPaths = new TreeSet<>(furtherPaths);
		for (TrackedFinding finding : churn.getAllFindings().values()) {
			changedPaths.add(finding.getLocation().getUniformPath());
			byId.setValue(finding.getId(), finding);
		}
		for (String path : changedPaths) {
			byPath.setFindings(path, findings.getOrDefault(path, List.of()));
			storage.openProjectIndex(FindingsIndex.class, option).setFindings(path, findings.getOrDefault(path, List.of()));
		}
		FindingsSchemaIndex schemaIndex = storage.openProjectIndex(FindingsSchemaIndex.class, null);
		for (TrackedFinding finding : churn.getAddedFindings()) {
			for (CheckInfo check : CheckRegistry.getInstance().getChecksInfos()) {
				if (check.getName().equals(finding.getGroupName())) {
					schemaIndex.setValue(finding.getTypeId(), new FindingTypeDescription(check.getName(),
							check.getDescription(), check.getGroupName()));
				}
			}
		}
		storage.openProjectIndex(FindingChurnListIndex.class, null).setEntry(churn);
		storage.openProjectIndex(FindingChurnCountIndex.class, null).setEntry(commit, new FindingChurnCount(churn));
	}
}
