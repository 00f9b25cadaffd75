/*
 * A global index of export statuses keyed by export id. The trigger reads the options under the
 * job argument and writes the updated status back under the same id. Its own stores are among
 * those left out of global-data backups.
 */
package com.melnevo.index.backup.write;

import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IGlobalIndex;

/** The backup exports, by id. */
public class BackupExportStatusIndex extends ChangeTrackingValueIndexBase<BackupExportStatus> implements IGlobalIndex {

	/** Constructor. */
	public BackupExportStatusIndex() {
		super(BackupExportStatus.class);
	}
}
