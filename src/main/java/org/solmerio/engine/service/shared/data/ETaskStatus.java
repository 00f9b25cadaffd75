package org.solmerio.engine.service.shared.data;

/** The life cycle of a task. */
public enum ETaskStatus {

	/** Newly created, work not started. */
	OPEN,

	/** Being worked on. */
	IN_PROGRESS,

	/** Done; see its resolution. */
	RESOLVED,

	/** Checked after resolution. */
	VERIFIED,

	/** Abandoned. */
	DISCARDED
}
