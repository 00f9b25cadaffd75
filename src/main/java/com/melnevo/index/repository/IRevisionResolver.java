package com.melnevo.index.repository;

import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/** Resolves a revision of a version control system to the commit the server knows it as. */
public interface IRevisionResolver {

	/** Returns the commit of the revision, if the repository has it. */
	Optional<CommitDescriptor> resolveToCommitDescriptor(String revision) throws StorageException;
}
