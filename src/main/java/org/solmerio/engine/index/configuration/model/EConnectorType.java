package org.solmerio.engine.index.configuration.model;

/** The kinds of external systems a connector reads from. */
public enum EConnectorType {

	/** A version control system. */
	SOURCE_CODE_REPOSITORY,

	/** An issue tracker. */
	ISSUE_TRACKER
}
