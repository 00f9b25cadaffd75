/*
 * Creates temporary files inside one fixed folder, making the folder first if it is missing.
 */
package org.solmerio.engine.core.driver.instance;

import java.io.File;
import java.io.IOException;

import org.solmerio.engine.core.driver.error.EnvironmentException;

/** Creates temporary files in a folder. */
public class TempFileFactory {

	/** The folder of the files. */
	private final File folder;

	/** Constructor. */
	public TempFileFactory(File folder) {
		this.folder = folder;
	}

	/** Creates a new empty temporary file with the prefix and the extension. */
	public File getTempFile(String prefix, String extension) throws EnvironmentException {
		try {
			folder.mkdirs();
			// The dot is added here, so the extension is passed without one: txt gives names
			// ending in .txt. Any IOException from File.createTempFile, such as for a folder that
			// mkdirs could not make, becomes an EnvironmentException.
			return File.createTempFile(prefix, "." + extension, folder);
		} catch (IOException e) {
			throw new EnvironmentException("Could not create a temporary file in " + folder, e);
		}
	}
}
