package org.solmerio.engine.index.configuration.indexes;

import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.index.IGlobalIndex;

/** The analysis profiles, by name. */
public class AnalysisProfileIndex extends ValueIndexBase<AnalysisProfile> implements IGlobalIndex {

	/** Constructor. */
	public AnalysisProfileIndex() {
		super(AnalysisProfile.class);
	}
}
