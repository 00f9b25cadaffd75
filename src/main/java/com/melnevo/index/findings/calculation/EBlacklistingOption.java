package com.melnevo.index.findings.calculation;

/** Which findings a list shows with respect to the blacklist. */
public enum EBlacklistingOption {

	/** All findings, blacklisted or not. */
	ALL,

	/** Only findings that are not blacklisted. */
	EXCLUDED,

	/** Only blacklisted findings (tolerated or false positive). */
	ONLY,

	/** Only tolerated findings. */
	ONLY_TOLERATED,

	/** Only false positives. */
	ONLY_FALSE_POSITIVES
}
