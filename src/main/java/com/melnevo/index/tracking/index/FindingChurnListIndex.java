/*
 * Stores one whole FindingChurnList per commit, keyed by the commit's string form.
 */
package com.melnevo.index.tracking.index;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.index.tracking.FindingChurnList;

/** The finding churn of each analysed commit of a project. */
public class FindingChurnListIndex extends ValueIndexBase<FindingChurnList> implements IProjectIndex {

	/** Constructor. */
	public FindingChurnListIndex() {
		super(FindingChurnList.class);
	}

	/** Returns the churn of the commit, or null. */
	public FindingChurnList getEntry(CommitDescriptor commit) throws StorageException {
		return getValue(commit.toString());
	}

	/** Stores the churn under its commit. */
	public void setEntry(FindingChurnList churn) throws StorageException {
		// The key comes from the churn's own commit, so a churn must have its commit set before it
		// is stored. getEntry then finds it under that same commit.
		setValue(churn.getCommit().toString(), churn);
	}
}
