/*
 * Keeps each BackupImportStatus under its import id, with the base class deserializing values as
 * BackupImportStatus. BackupImportTrigger reads each entry and rewrites it.
 */
package com.melnevo.index.backup.read;

import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IGlobalIndex;

/** The backup imports, by id. */
public class BackupImportStatusIndex extends ChangeTrackingValueIndexBase<BackupImportStatus> implements IGlobalIndex {

	/** Constructor. */
	public BackupImportStatusIndex() {
		super(BackupImportStatus.class);
	}
}
