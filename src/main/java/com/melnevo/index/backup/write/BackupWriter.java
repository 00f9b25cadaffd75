/*
 * Static helpers that write whole entries to a Commons Compress ZIP stream. Each call opens, fills
 * and closes one entry, so the calls can follow one another in any order on an open stream.
 */
package com.melnevo.index.backup.write;

import com.melnevo.core.migration.EMelnevoVersion;

import java.io.IOException;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.solmerio.lib.commons.string.StringUtils;

/** Writes the entries of an exported archive. */
public class BackupWriter {

	/** The entry that names the version of the server that wrote the archive. */
	public static final String VERSION_ENTRY = "melnevo-version.txt";

	/** Writes the bytes as an entry of the given name. */
	public static void writeByteArrayToZipFile(ZipArchiveOutputStream zip, byte[] content, String entryName)
			throws IOException {
		zip.putArchiveEntry(new ZipArchiveEntry(entryName));
		zip.write(content);
		// The entry must be closed before the next putArchiveEntry, so the stream is left ready
		// for the next entry.
		zip.closeArchiveEntry();
	}

	/** Writes the entry with the version of this server. */
	public static void writeVersionEntry(ZipArchiveOutputStream zip) throws IOException {
		// The entry holds the name of the current version enum constant, as bytes.
		writeByteArrayToZipFile(zip, StringUtils.stringToBytes(EMelnevoVersion.CURRENT_VERSION.name()), VERSION_ENTRY);
	}
}
