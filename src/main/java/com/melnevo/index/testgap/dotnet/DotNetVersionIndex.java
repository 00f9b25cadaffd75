/*
 * Maps each .NET program version string to its commit in a serialization-based value index named
 * "dot-net-program-versions", where the first commit recorded for a version stays.
 */
package com.melnevo.index.testgap.dotnet;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;

/** The versions of a project's .NET program known from uploaded debug info, each with the commit it belongs to. */
public class DotNetVersionIndex extends SerializationBasedValueIndexBase<CommitDescriptor> implements IProjectIndex {

	/** Constructor. */
	public DotNetVersionIndex() {
		super(CommitDescriptor.class);
	}

	/** {@inheritDoc} */
	@Override
	public String getIndexName() {
		return "dot-net-program-versions";
	}

	/** Stores the commit of the version unless the version has one already; returns the version's commit. */
	public CommitDescriptor setCommitForVersionUnlessItExists(String version, CommitDescriptor commit)
			throws StorageException {
		// A version that already has a commit keeps it. E.g. after commit A is stored for "1.0", a
		// call with commit B returns A and writes nothing, so callers always get the commit
		// actually stored.
		CommitDescriptor existing = getValue(version);
		if (existing != null) {
			return existing;
		}
		setValue(version, commit);
		return commit;
	}
}
