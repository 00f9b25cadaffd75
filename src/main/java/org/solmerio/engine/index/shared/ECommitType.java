package org.solmerio.engine.index.shared;

/** What a commit changed. */
public enum ECommitType {

	/** Files of the code. */
	CODE_COMMIT,

	/** Architecture definitions. */
	ARCHITECTURE_CHANGE
}
