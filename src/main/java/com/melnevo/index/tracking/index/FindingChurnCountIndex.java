/*
 * Stores one FindingChurnCount per commit, keyed by the commit's string form, and reads the counts
 * back singly or in bulk.
 */
package com.melnevo.index.tracking.index;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ICommitAssociationIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.index.tracking.FindingChurnCount;

/** The numbers of the finding churn of each analysed commit of a project. */
public class FindingChurnCountIndex extends ValueIndexBase<FindingChurnCount>
		implements IProjectIndex, ICommitAssociationIndex<FindingChurnCount> {

	/** Constructor. */
	public FindingChurnCountIndex() {
		super(FindingChurnCount.class);
	}

	/** Returns the churn count of the commit, or null. */
	public FindingChurnCount getEntry(CommitDescriptor commit) throws StorageException {
		// getEntry and setEntry must produce the same commit string, as it is the only key.
		return getValue(commit.toString());
	}

	/** {@inheritDoc} */
	@Override
	public List<FindingChurnCount> getEntries(List<CommitDescriptor> commits) throws StorageException {
		// The result lines up with the input: one entry per commit in the same order, null where
		// no count is stored, and a duplicate commit is read twice.
		List<FindingChurnCount> counts = new ArrayList<>();
		for (CommitDescriptor commit : commits) {
			counts.add(getEntry(commit));
		}
		return counts;
	}

	/** Stores the churn count of the commit. */
	public void setEntry(CommitDescriptor commit, FindingChurnCount count) throws StorageException {
		setValue(commit.toString(), count);
	}
}
