/*
 * Gives each project a storage system of its own and keeps the project id for the code that reads
 * it.
 */
package org.solmerio.engine.index.core;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;

/** The storage system of one project, whose indexes are read at commits of that project. */
public class CommitResolvingStorageSystem extends SchemaAwareStorageSystem {

	/** The prefix of all project storage systems' store names. */
	public static final String PROJECT_PREFIX = "project/";

	/** The project. */
	private final String projectId;

	/** Constructor. */
	public CommitResolvingStorageSystem(IStorageSystemProvider provider, String projectId) {
		// All of the project's store names start with 'project/', the id and a slash, for example
		// 'project/abc/' for the id 'abc'.
		super(provider, PROJECT_PREFIX + projectId + "/");
		this.projectId = projectId;
	}

	/** Returns the project's id. */
	public String getProjectId() {
		return projectId;
	}
}
