package com.melnevo.service.commits;

/** The attributes by which the repository log is filtered. */
public enum ECommitAttribute {

	/** Every commit. */
	IS_ANY_COMMIT,

	/** Commits that added or removed findings. */
	HAS_FINDINGS_CHURN,

	/** Commits with commit alerts. */
	HAS_ALERTS
}
