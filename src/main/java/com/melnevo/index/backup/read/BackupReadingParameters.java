/*
 * Bundles what BackupReader needs for an import. The fields are package-private, so the reader in
 * this package reads them directly.
 */
package com.melnevo.index.backup.read;

import java.io.File;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.distribution.ILockProvider;

/** What a backup import needs: its options, the storage and a folder for temporary files. */
public class BackupReadingParameters {

	/** The options. */
	final BackupImportOptions options;

	/** The index layer the backup is imported into. */
	final IndexLayer indexLayer;

	/** Constructor. */
	public BackupReadingParameters(BackupImportOptions options, IndexLayer indexLayer,
			SpecificationLoader specificationLoader, File tmpDir, ILockProvider lockProvider) {
		this.options = options;
		// importBackupData hands this layer to the ProjectCreator that creates every imported
		// project.
		this.indexLayer = indexLayer;
	}
}
