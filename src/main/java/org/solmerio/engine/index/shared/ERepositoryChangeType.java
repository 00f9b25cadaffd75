package org.solmerio.engine.index.shared;

/** How a commit changed a file of the repository. */
public enum ERepositoryChangeType {

	/** The file was added. */
	ADD,

	/** The file's content was changed. */
	EDIT,

	/** The file was deleted. */
	DELETE,

	/** The file was moved or copied from another path (its origin). */
	ORIGIN_CHANGE
}
