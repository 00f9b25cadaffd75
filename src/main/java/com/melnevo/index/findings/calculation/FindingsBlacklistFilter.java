/*
 * Filters findings by a blacklisting option. getBlacklist reads the project's blacklist entries as
 * of a history point, and the constructor turns them into a map by finding id.
 * applyBlacklistFilter then classifies every finding in one pass as not blacklisted, tolerated or
 * false positive. It keeps the findings that the option selects and returns them together with the
 * three counts, which cover all input findings and not only the selected ones.
 */
package com.melnevo.index.findings.calculation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.data.EFindingBlacklistType;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.index.blacklisting.FindingBlacklistIndex;

/** Keeps the findings that a blacklisting option selects and counts the blacklisted ones by type. */
public class FindingsBlacklistFilter {

	/** The option. */
	private final EBlacklistingOption option;

	/** The blacklist by finding id. */
	private final Map<String, FindingBlacklistInfo> blacklist;

	/** Constructor. */
	public FindingsBlacklistFilter(EBlacklistingOption option, PairList<String, FindingBlacklistInfo> blacklist) {
		this.option = option;
		// The blacklist is converted to a map once, so each getType call is a single lookup.
		this.blacklist = blacklist.toMap();
	}

	/** Returns the blacklist of the project as of the access option, by finding id. */
	public static PairList<String, FindingBlacklistInfo> getBlacklist(CommitResolvingStorageSystem storageSystem,
			HistoryAccessOption historyAccessOption) throws StorageException {
		return storageSystem.openProjectIndex(FindingBlacklistIndex.class, historyAccessOption).getAllEntries();
	}

	/** Returns the findings the option selects, with the numbers of all findings not blacklisted, tolerated and false positive. */
	public FindingsWithCount applyBlacklistFilter(List<TrackedFinding> findings) {
		List<TrackedFinding> selected = new ArrayList<>();
		long nonBlacklisted = 0;
		long tolerated = 0;
		long falsePositives = 0;
		for (TrackedFinding finding : findings) {
			// A null type means the finding is not on the blacklist.
			EFindingBlacklistType type = getType(finding);
			if (type == null) {
				nonBlacklisted++;
			} else if (type == EFindingBlacklistType.TOLERATED) {
				tolerated++;
			} else {
				// Every blacklist type other than TOLERATED is counted as a false positive.
				falsePositives++;
			}
			// Counting comes before selection, so the counts do not depend on the option. For
			// example, EXCLUDED with two unlisted findings and one tolerated finding selects two
			// and reports the counts 2, 1 and 0.
			if (isSelected(type)) {
				selected.add(finding);
			}
		}
		return new FindingsWithCount(selected, nonBlacklisted, tolerated, falsePositives);
	}

	/** Returns the blacklist type of the finding, or null if it is not blacklisted. */
	private EFindingBlacklistType getType(TrackedFinding finding) {
		FindingBlacklistInfo info = blacklist.get(finding.getId());
		if (info == null) {
			return null;
		}
		// The type is read after passing the entry through
		// FindingBlacklistInfo.ensureBlacklistTypeSet, not straight from the stored entry.
		return FindingBlacklistInfo.ensureBlacklistTypeSet(info).getType();
	}

	/** Returns whether the option selects a finding of the blacklist type (null: not blacklisted). */
	private boolean isSelected(EFindingBlacklistType type) {
		switch (option) {
		case ALL:
			return true;
		case EXCLUDED:
			return type == null;
		case ONLY:
			// ONLY selects both blacklist types.
			return type != null;
		case ONLY_TOLERATED:
			return type == EFindingBlacklistType.TOLERATED;
		case ONLY_FALSE_POSITIVES:
			return type == EFindingBlacklistType.FALSE_POSITIVE;
		default:
			// Only reachable for an enum constant that has no case in this switch.
			throw new IllegalStateException("Unknown blacklisting option " + option);
		}
	}
}
