/*
 * Accepts existing regular files whose lowercased name ends in a dot plus one of the extensions.
 * "Foo.JAVA" passes for "java", while a directory named "x.java" does not.
 */
package org.solmerio.lib.commons.filesystem;

import java.io.File;
import java.io.FileFilter;

/** Accepts the files whose name ends with one of the given extensions (ignoring case). */
public class FileExtensionFilter implements FileFilter {

	/** The extensions, without the dot. */
	private final String[] extensions;

	/** Constructor. */
	public FileExtensionFilter(String[] extensions) {
		this.extensions = extensions;
	}

	/** {@inheritDoc} */
	@Override
	public boolean accept(File file) {
		String name = file.getName().toLowerCase();
		for (String extension : extensions) {
			// With an empty extensions array nothing passes. The added dot keeps "java" from
			// matching "Foojava".
			if (file.isFile() && name.endsWith("." + extension.toLowerCase())) {
				return true;
			}
		}
		return false;
	}
}
