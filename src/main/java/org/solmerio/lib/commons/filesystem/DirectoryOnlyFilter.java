/*
 * A FileFilter that accepts exactly the files for which File.isDirectory is true, i.e. existing
 * directories.
 */
package org.solmerio.lib.commons.filesystem;

import java.io.File;
import java.io.FileFilter;

/** Accepts directories only. */
public class DirectoryOnlyFilter implements FileFilter {

	/** {@inheritDoc} */
	@Override
	public boolean accept(File file) {
		return file.isDirectory();
	}
}
