/*
 * A job trigger that asks the raw storage for its snapshot capability and has it write a snapshot
 * of the whole storage to the file the job argument names. It creates missing parent folders
 * before writing.
 */
package com.melnevo.index.backup.snapshot;

import java.io.File;
import java.net.URI;

import org.solmerio.engine.index.core.trigger.ProjectTriggerBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.ISnapshotBackupCapability;

/**
 * Writes a snapshot of the whole storage to the target that is the argument of the job: a file path or a file
 * URI. Failures show up in the worker log.
 */
public class StorageSnapshotExportTrigger extends ProjectTriggerBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		String target = job.getArgument();
		// Without the capability the job fails with a StorageException before any file or folder
		// is touched.
		ISnapshotBackupCapability capability = indexLayer.getRawStorageSystemProvider()
				.getCapability(ISnapshotBackupCapability.class)
				.orElseThrow(() -> new StorageException("The storage does not support snapshot backups."));
		File file = new File(target);
		// A "file:" argument is parsed as a URI, so "file:/backups/s.bin" becomes /backups/s.bin;
		// any other argument is used as a plain path. new File(URI) throws
		// IllegalArgumentException for a URI that is not an absolute hierarchical file URI.
		if (target.startsWith("file:")) {
			file = new File(URI.create(target));
		}
		// A bare file name has no parent, so no folder is created in that case.
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		capability.createSnapshotBackup(file, getLogger());
	}
}
