package org.solmerio.engine.persistence.store.branched;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/** Gives views of one historized store, one for each branch and time. */
public interface IBranchingLayer {

	/** Opens the store as of the option. */
	IStore openStore(HistoryAccessOption option) throws StorageException;

	/** Removes, for each branch of the map, all values written on it after the branch's timestamp. */
	void performRollback(java.util.Map<String, Long> timestampByBranch) throws StorageException;

	/** Returns the newest commit of the branch at or before the timestamp, or null. */
	BranchCommitInfo getNewestCommitBeforeOrAt(String branchName, long timestamp) throws StorageException;
}
