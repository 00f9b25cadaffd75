package org.solmerio.engine.index.core;

import org.solmerio.engine.persistence.index.IProjectIndex;

/** The digest of the worker log of a project ({@link ProjectWorkerLogIndex}). */
public class ProjectWorkerLogDigestIndex extends WorkerLogDigestIndexBase implements IProjectIndex {
	// All behaviour is inherited.
}
