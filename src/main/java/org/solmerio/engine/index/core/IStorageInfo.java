package org.solmerio.engine.index.core;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;

/** The storage systems a service reads for a project: the project's own and the global one. */
public interface IStorageInfo {

	/** Returns the project's storage system. */
	CommitResolvingStorageSystem getProjectStorageSystem();

	/** Returns the global storage system. */
	SchemaAwareStorageSystem getGlobalStorageSystem();
}
