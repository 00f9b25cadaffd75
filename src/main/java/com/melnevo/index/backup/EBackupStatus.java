package com.melnevo.index.backup;

/** The outcome of a backup import or export, or of the import of one project. */
public enum EBackupStatus {

	/** Done. */
	SUCCESS,

	/** Failed. */
	FAILURE,

	/** Still running. */
	IN_PROGRESS
}
