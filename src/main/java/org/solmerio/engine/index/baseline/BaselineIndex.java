/*
 * Keeps one project's BaselineInfo values keyed by name, with all reading and writing inherited
 * from the value index base.
 */
package org.solmerio.engine.index.baseline;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ValueIndexBase;

/** The baselines of a project, by name. */
public class BaselineIndex extends ValueIndexBase<BaselineInfo> implements IProjectIndex {

	/** Constructor. */
	public BaselineIndex() {
		super(BaselineInfo.class);
	}
}
