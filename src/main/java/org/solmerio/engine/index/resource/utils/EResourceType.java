package org.solmerio.engine.index.resource.utils;

/** The type of a resource of a project's code: a file, a container of files, or unknown. */
public enum EResourceType {

	/** A file. */
	FILE,

	/** A folder or other container of files. */
	CONTAINER,

	/** A path the analysis does not know. */
	UNKNOWN
}
