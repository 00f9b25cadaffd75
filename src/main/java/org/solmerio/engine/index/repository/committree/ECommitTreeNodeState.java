package org.solmerio.engine.index.repository.committree;

/** The states of a commit in the commit tree that the storage layers record. */
public enum ECommitTreeNodeState {

	/** The data of the commit was written to the storage. */
	ANALYZED
}
