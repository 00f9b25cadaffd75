package org.solmerio.engine.persistence.store.capability;

import java.io.File;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.logging.ILogger;

/** Capability of a storage system that can write a consistent snapshot of all its data to a file. */
public interface ISnapshotBackupCapability {

	/** Writes the snapshot to the target file, as a ZIP archive of the storage's files. */
	void createSnapshotBackup(File target, ILogger logger) throws StorageException;
}
