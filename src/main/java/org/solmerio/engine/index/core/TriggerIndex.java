/*
 * Stores each trigger's description string under the trigger's name, and reads several
 * descriptions at once by name.
 */
package org.solmerio.engine.index.core;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.store.StorageException;

/** The triggers of a project, by name: each is described by its class name and its block of settings. */
public class TriggerIndex extends ChangeTrackingValueIndexBase<String> implements IProjectIndex {

	/** Constructor. */
	public TriggerIndex() {
		super(String.class);
	}

	/** Returns the descriptions of the triggers of those names that exist. */
	public List<String> getValues(List<String> triggerNames) throws StorageException {
		// Results keep the order of the given names; missing names are skipped, and a repeated
		// name repeats its description, so [a, b, a] with only a stored gives two copies of a's
		// description.
		List<String> descriptions = new ArrayList<>();
		for (String triggerName : triggerNames) {
			String description = getValue(triggerName);
			if (description != null) {
				descriptions.add(description);
			}
		}
		return descriptions;
	}
}
