/*
 * Builds the storage key of each project option by putting the project id of the storage system in
 * front, so projects that share a store keep their option values apart.
 */
package com.melnevo.index.option;

import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.option.OptionIndexBase;
import org.solmerio.engine.persistence.index.IProjectIndex;

/** The options of a project, stored under the project id, ":" and the option key. */
public class ProjectOptionIndex extends OptionIndexBase implements IProjectIndex {

	/** {@inheritDoc} */
	@Override
	protected String toStorageKey(String optionKey) {
		// The cast needs a CommitResolvingStorageSystem; any other storage system throws
		// ClassCastException. Example: project "p1" and key "k" give "p1:k".
		return ((CommitResolvingStorageSystem) storageSystem).getProjectId() + ":" + optionKey;
	}
}
