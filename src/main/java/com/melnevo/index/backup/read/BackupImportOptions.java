package com.melnevo.index.backup.read;

/** The options of a backup import; an import with the default options creates each project of the backup. */
public class BackupImportOptions {
	// The defaults are the only options so far.
}
