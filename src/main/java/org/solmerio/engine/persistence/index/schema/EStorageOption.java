package org.solmerio.engine.persistence.index.schema;

/** How an index keeps its data. */
public enum EStorageOption {

	/** Every value is kept per branch and time of its commit (see HistoryAccessOption). */
	HISTORIZED
}
