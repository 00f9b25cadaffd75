package org.solmerio.engine.index.shared;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/** An index that stores one entry per analysed commit. */
public interface ICommitAssociationIndex<T> {

	/** Returns the entries of the commits, in order, with null for a commit without one. */
	List<T> getEntries(List<CommitDescriptor> commits) throws StorageException;
}
