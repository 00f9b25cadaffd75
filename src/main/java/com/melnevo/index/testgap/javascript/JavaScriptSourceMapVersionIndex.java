/*
 * Keeps, for each application version string, the commit that version belongs to, in a value index
 * that serializes CommitDescriptor values.
 */
package com.melnevo.index.testgap.javascript;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The commit of each application version whose source maps were uploaded, so that coverage of a version is
 * attributed to the code that the version was built from.
 */
public class JavaScriptSourceMapVersionIndex extends SerializationBasedValueIndexBase<CommitDescriptor>
		implements IProjectIndex {

	/** Constructor. */
	public JavaScriptSourceMapVersionIndex() {
		super(CommitDescriptor.class);
	}

	/** Records the commit of the application version, replacing any recorded before. */
	public void insertVersionTimestamp(String appVersion, CommitDescriptor commit) throws StorageException {
		// Unlike DotNetVersionIndex.setCommitForVersionUnlessItExists, nothing is checked first,
		// so the last call for a version decides its commit.
		setValue(appVersion, commit);
	}
}
