/*
 * Converts between temporary file names and "tempfile:" URIs. BackupExportTrigger uses getFileName
 * to turn such a target back into the name it passes to the TemporaryFileIndex.
 */
package com.melnevo.index.backup.tempfile;

import com.melnevo.index.backup.TemporaryFileIndex;

import java.net.URI;

/** Backups kept as files of the {@link TemporaryFileIndex}, named by URIs "tempfile:NAME". */
public class TemporaryFileIndexBackupTarget {

	/** The scheme of the URIs. */
	public static final String SCHEME = "tempfile";

	/** Returns the URI of the temporary file with the name. */
	public static URI buildURI(String name) {
		// URI.create throws IllegalArgumentException if the name holds characters that are illegal
		// in a URI, such as a space.
		return URI.create(SCHEME + ":" + name);
	}

	/** Returns the name of the temporary file, or null if the URI is not one of a temporary file. */
	public static String getFileName(URI uri) {
		if (!SCHEME.equals(uri.getScheme())) {
			return null;
		}
		// For "tempfile:abc" this returns "abc", the decoded scheme-specific part.
		return uri.getSchemeSpecificPart();
	}
}
