package com.melnevo.index.search;

/** The kind of text a search token comes from. */
public enum ESearchTokenSourceType {

	/** The text of a file. */
	CODE,

	/** The uniform path of a file. */
	PATH,

	/** The subject of an issue. */
	ISSUE,

	/** The revision and message of a commit. */
	COMMIT
}
