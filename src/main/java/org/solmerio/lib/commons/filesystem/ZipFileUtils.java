/*
 * Scans a ZIP stream forward, entry by entry, and returns the first entry whose name matches
 * exactly, decoded as UTF-8 text.
 */
package org.solmerio.lib.commons.filesystem;

import java.io.IOException;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.solmerio.lib.commons.string.StringUtils;

/** Utilities for ZIP archives. */
public class ZipFileUtils {

	/** Reads the entry of the given name as UTF-8 text; throws if the archive has no such entry. */
	public static String extractEntryAsString(ZipArchiveInputStream zip, String entryName) throws IOException {
		// The stream only moves forward, so entries before the match are consumed and the same
		// stream can't be searched again.
		for (ZipArchiveEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
			if (entry.getName().equals(entryName)) {
				// The archive stream ends its reads at the end of the current entry, so this reads
				// just the matched entry's data.
				return StringUtils.bytesToString(zip.readAllBytes());
			}
		}
		throw new IOException("The archive has no entry " + entryName);
	}
}
