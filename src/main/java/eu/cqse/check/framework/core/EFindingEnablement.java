package eu.cqse.check.framework.core;

/** Whether the findings of a kind are reported, and with which assessment. */
public enum EFindingEnablement {

	/** Reported with the assessment that the check gives. */
	AUTO,

	/** Reported as red. */
	RED,

	/** Reported as yellow. */
	YELLOW,

	/** Not reported. */
	OFF
}
