/*
 * Creates files in a fixed subfolder of the system temp folder and records each name with its
 * absolute path, so getFile and deleteFile can find a file by name alone. writeFile records the
 * name once the stream is open. getFile checks that the recorded file still exists. deleteFile
 * removes both the file and the record.
 */
package com.melnevo.index.backup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Temporary files of the server, such as uploaded or exported backups: kept in a folder for temporary files, and
 * recorded here by name with their path.
 */
public class TemporaryFileIndex extends ChangeTrackingValueIndexBase<String> implements IGlobalIndex {

	/** The folder of the temporary files, below the folder for temporary files of the system. */
	private static final String FOLDER_NAME = "melnevo-temporary-files";

	/** Constructor. */
	public TemporaryFileIndex() {
		super(String.class);
	}

	/** Returns a new, unused name for a temporary file. */
	public String getTemporaryFileName() {
		// A random UUID after the prefix makes a clash with an existing name practically
		// impossible.
		return "tmp-" + UUID.randomUUID();
	}

	/** Creates (or overwrites) the temporary file with the name and returns a stream that writes it. */
	public OutputStream writeFile(String name) throws StorageException {
		File folder = new File(FileSystemUtils.getTmpDir(), FOLDER_NAME);
		File file = new File(folder, name);
		try {
			// mkdirs also creates missing parent folders. If the folder still cannot be made, the
			// IOException thrown here is turned into a StorageException below.
			if (!folder.isDirectory() && !folder.mkdirs()) {
				throw new IOException("Could not create " + folder);
			}
			OutputStream stream = new FileOutputStream(file);
			// The record is written only after the stream has opened, so a failed open leaves no
			// entry. The returned stream is the caller's to close.
			setValue(name, file.getAbsolutePath());
			return stream;
		} catch (IOException e) {
			throw new StorageException("Could not write the temporary file " + name + ": " + e.getMessage(), e);
		}
	}

	/** Returns the temporary file with the name, or null if there is none. */
	public File getFile(String name) throws StorageException {
		String path = getValue(name);
		// A recorded path whose file is gone or is not a regular file counts as absent.
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		return new File(path);
	}

	/** Deletes the temporary file with the name. */
	public void deleteFile(String name) throws StorageException {
		File file = getFile(name);
		if (file != null) {
			// The result of delete is not checked, and the record is removed in either case.
			file.delete();
		}
		removeValue(name);
	}
}
