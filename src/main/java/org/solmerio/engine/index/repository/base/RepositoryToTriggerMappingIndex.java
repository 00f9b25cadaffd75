/*
 * Looks up, by repository URL, the trigger names stored for it as a String array in a
 * change-tracking value index.
 */
package org.solmerio.engine.index.repository.base;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.store.StorageException;

/** Which triggers of a project read from which repository, by repository URL. */
public class RepositoryToTriggerMappingIndex extends ChangeTrackingValueIndexBase<String[]> implements IProjectIndex {

	/** Constructor. */
	public RepositoryToTriggerMappingIndex() {
		super(String[].class);
	}

	/** Returns the names of the triggers that read from the repository with the URL. */
	public List<String> getTriggerNamesForURL(String repositoryUrl) throws StorageException {
		String[] triggerNames = getValue(repositoryUrl);
		if (triggerNames == null) {
			// An unknown URL yields an empty list, never null.
			return Collections.emptyList();
		}
		// Arrays.asList is a fixed-size view of the stored array: its elements can be replaced,
		// but none can be added or removed.
		return Arrays.asList(triggerNames);
	}
}
