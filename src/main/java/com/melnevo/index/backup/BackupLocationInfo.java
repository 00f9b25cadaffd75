package com.melnevo.index.backup;

import java.time.format.DateTimeFormatter;

/** Where backups are written and how they are named. */
public class BackupLocationInfo {

	/** The format of the time in the names of backups; it sorts like the time and is a valid file name. */
	public static final DateTimeFormatter BACKUP_DATE_TIME_FORMATTER = DateTimeFormatter
			.ofPattern("yyyy-MM-dd_HH-mm-ss");
}
