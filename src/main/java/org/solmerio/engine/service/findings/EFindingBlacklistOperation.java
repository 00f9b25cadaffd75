package org.solmerio.engine.service.findings;

/** Whether findings are added to or removed from a blacklist. */
public enum EFindingBlacklistOperation {

	/** Add to the blacklist. */
	ADD,

	/** Remove from the blacklist. */
	REMOVE
}
