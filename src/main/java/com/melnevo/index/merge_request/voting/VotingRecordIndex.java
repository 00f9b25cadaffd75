/*
 * Stores votes keyed by the text of the voted commit. Votes on the same commit share one key.
 * getAllRecords pairs each stored vote with the commit held inside it.
 */
package com.melnevo.index.merge_request.voting;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** The votes cast on a project's merge requests, by the voted commit. */
public class VotingRecordIndex extends ValueIndexBase<VotingRecord> implements IProjectIndex {

	/** Constructor. */
	public VotingRecordIndex() {
		super(VotingRecord.class);
	}

	/** Records the vote. */
	public void addRecord(VotingRecord record) throws StorageException {
		// The key is the commit's toString, so two votes on one commit share the same key.
		setValue(record.getCommit().toString(), record);
	}

	/** Returns all votes with their commits. */
	public PairList<CommitDescriptor, VotingRecord> getAllRecords() throws StorageException {
		PairList<CommitDescriptor, VotingRecord> records = new PairList<>();
		// The commit is taken from each record rather than parsed back from its string key.
		for (VotingRecord record : getAllEntries().extractSecondList()) {
			records.add(record.getCommit(), record);
		}
		return records;
	}
}
