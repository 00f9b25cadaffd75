/*
 * Keeps one AnalysisState per branch name of a project, reading and writing it through the
 * value-index base class, which the constructor tells the value type.
 */
package org.solmerio.engine.index.run.progress;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;

/** The analysis state of each branch of a project. */
public class BranchAnalysisStateIndex extends ValueIndexBase<AnalysisState> implements IProjectIndex {

	/** Constructor. */
	public BranchAnalysisStateIndex() {
		super(AnalysisState.class);
	}

	/** Returns the state of the branch, or null if the branch was not analyzed yet. */
	public AnalysisState getAnalysisState(String branchName) throws StorageException {
		return getValue(branchName);
	}

	/** Sets the state of the branch. */
	public void setAnalysisState(String branchName, AnalysisState state) throws StorageException {
		// Writing a branch name that already has a state replaces the old state.
		setValue(branchName, state);
	}
}
