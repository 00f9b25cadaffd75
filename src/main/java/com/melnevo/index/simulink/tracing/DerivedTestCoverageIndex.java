/*
 * Stores one DerivedTestCoverageInfo per element path, with reads and writes handled by
 * ValueIndexBase.
 */
package com.melnevo.index.simulink.tracing;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ValueIndexBase;

/**
 * The test coverage of each Simulink model element with traced code, derived from the code's line coverage,
 * historized, by the element's uniform path (the model file's path followed by the element's qualified name, e.g.
 * "models/ctrl.mdl/ctrl/Sub/Gain").
 */
public class DerivedTestCoverageIndex extends ValueIndexBase<DerivedTestCoverageInfo> implements IProjectIndex {

	/** Constructor. */
	public DerivedTestCoverageIndex() {
		// The value class lets the base class deserialize stored values.
		super(DerivedTestCoverageInfo.class);
	}
}
