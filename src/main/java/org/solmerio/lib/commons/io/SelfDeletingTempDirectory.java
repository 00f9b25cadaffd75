/*
 * Owns a newly created temporary folder for as long as the object lives. Closing it deletes the
 * folder and everything in it, so it is meant for try-with-resources.
 */
package org.solmerio.lib.commons.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;

/** A new temporary folder that is deleted with all its content when closed. */
public class SelfDeletingTempDirectory implements AutoCloseable {

	/** The folder. */
	private final File directory;

	/** Creates the folder in the system's folder for temporary files, its name starting with the prefix. */
	public SelfDeletingTempDirectory(String prefix) throws IOException {
		// The folder exists as soon as the constructor returns; if creating it fails, no object is
		// built and there is nothing to close.
		directory = Files.createTempDirectory(prefix).toFile();
	}

	/** Returns the folder. */
	public File getDirectory() {
		return directory;
	}

	/** {@inheritDoc} */
	@Override
	public void close() throws IOException {
		// Deletes recursively, including files added after creation, and throws IOException if the
		// deletion fails.
		FileUtils.deleteDirectory(directory);
	}
}
