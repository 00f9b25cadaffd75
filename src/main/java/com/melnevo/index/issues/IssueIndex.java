/*
 * Stores a project's tracker issues keyed by id, on top of the change-tracking value index. It
 * adds one lookup that selects the issues whose ids begin with any of several prefixes.
 */
package com.melnevo.index.issues;

import java.util.List;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** The current issues of a project's issue tracker, by id. */
public class IssueIndex extends ChangeTrackingValueIndexBase<MelnevoIssue> implements IProjectIndex {

	/** Constructor. */
	public IssueIndex() {
		super(MelnevoIssue.class);
	}

	/** Returns the entries whose id starts with any of the prefixes, sorted by id, each once. */
	public PairList<String, MelnevoIssue> getEntriesStartingWith(List<String> prefixes) throws StorageException {
		PairList<String, MelnevoIssue> entries = new PairList<>();
		PairList<String, MelnevoIssue> all = getAllEntries();
		for (int i = 0; i < all.size(); i++) {
			String id = all.getFirst(i);
			// Each stored entry is visited once, and anyMatch stops at the first matching prefix.
			// An id that matches several prefixes is therefore still added only once: with
			// prefixes ["PRJ-", "PR"], "PRJ-12" appears once and "OTHER-1" not at all. An empty
			// prefix list selects nothing. Results keep the order of getAllEntries.
			if (prefixes.stream().anyMatch(id::startsWith)) {
				entries.add(id, all.getSecond(i));
			}
		}
		return entries;
	}
}
