/*
 * Stores analysis profiles by name and adds a batch lookup that can drop names with no profile.
 */
package org.solmerio.engine.index.configuration.indexes;

import java.util.List;
import java.util.Objects;

import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.store.StorageException;

/** The analysis profiles, by name. */
public class AnalysisProfileIndex extends ValueIndexBase<AnalysisProfile> implements IGlobalIndex {

	/** Constructor. */
	public AnalysisProfileIndex() {
		super(AnalysisProfile.class);
	}

	/** Returns the profiles of the names, in order; a name without profile is skipped if asked, else gives null. */
	public List<AnalysisProfile> getValues(List<String> names, boolean skipMissing) throws StorageException {
		// For the names a, missing and b, the result is A, null, B, or A, B with skipMissing.
		// removeIf changes the list that getValues returned, so that list must be modifiable.
		List<AnalysisProfile> profiles = getValues(names);
		if (skipMissing) {
			profiles.removeIf(Objects::isNull);
		}
		return profiles;
	}
}
