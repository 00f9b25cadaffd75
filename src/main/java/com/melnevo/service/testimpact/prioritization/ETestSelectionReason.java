package com.melnevo.service.testimpact.prioritization;

/** Why a test was selected for execution. */
public enum ETestSelectionReason {

	/** The test failed in its last execution. */
	PREVIOUSLY_FAILED,

	/** The test was skipped in its last execution. */
	PREVIOUSLY_SKIPPED,

	/** The test covers methods changed since the baseline. */
	COVERS_CHANGES,

	/** The test was added or changed and has not been executed since. */
	ADDED_OR_MODIFIED_TEST,

	/** The test covered methods that were deleted since the baseline. */
	COVERS_DELETED,

	/** The test covers none of the changes; it was only asked for. */
	COVERS_OTHER
}
