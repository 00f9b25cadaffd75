package com.melnevo.index.backup;

/** The outcome of a backup import, or of the import of one project. */
public enum EBackupStatus {

	/** Done. */
	SUCCESS,

	/** Failed. */
	FAILURE
}
