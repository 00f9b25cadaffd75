/*
 * Looks up tracked findings by id and copies properties from their stored versions onto other
 * finding objects. updateDeathCommits is one use of the general updateFindingProperties, which
 * reads each finding's stored version and hands both to an updater.
 */
package com.melnevo.index.tracking.index;

import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The tracked findings of a project by id, historized by branch and commit. A finding stays in
 * the index after its death, then with its death commit set.
 */
public class TrackedFindingsByIdIndex extends ValueIndexBase<TrackedFinding> implements IProjectIndex {

	/** Constructor. */
	public TrackedFindingsByIdIndex() {
		super(TrackedFinding.class);
	}

	/** Returns the stored findings with the ids, in the order of the ids; unknown ids are left out. */
	@Override
	public List<TrackedFinding> getValues(List<String> ids) throws StorageException {
		// The cast selects the base class's Collection overload; without it, this call would
		// resolve to this method itself and recurse.
		return getValues((Collection<String>) ids);
	}

	/** Sets the death commits of the findings to those stored in this index (as read by its access option). */
	public void updateDeathCommits(Collection<TrackedFinding> findings) throws StorageException {
		updateFindingProperties(findings, TrackedFindingsByIdIndex::updateDeathCommitIfSet);
	}

	/** Calls the updater with each finding and its stored version, for findings that are stored. */
	public void updateFindingProperties(Collection<TrackedFinding> findings,
			BiConsumer<TrackedFinding, TrackedFinding> updater) throws StorageException {
		for (TrackedFinding finding : findings) {
			// There is one lookup per finding, and findings with no stored version are left
			// untouched.
			TrackedFinding current = getValue(finding.getId());
			if (current != null) {
				updater.accept(finding, current);
			}
		}
	}

	/** Copies the death commit of the current version to the old one if it has one. */
	public static void updateDeathCommitIfSet(TrackedFinding oldFinding, TrackedFinding currentFinding) {
		// A stored version without a death commit never clears one already set on the given
		// finding.
		if (currentFinding.getDeathCommit() != null) {
			oldFinding.setDeathCommit(currentFinding.getDeathCommit());
		}
	}
}
