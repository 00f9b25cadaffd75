/*
 * Fixes the entry names of a backup ZIP and the binary format of one store entry, and resolves a
 * backup URI to a readable file. writeStore and readStore are inverses. Each record is a four-byte
 * big-endian key length, the key bytes, a four-byte value length and the value bytes, repeated
 * until the stream ends. putAll then writes the decoded pairs into a target store; the import does
 * this for both global and project stores.
 */
package com.melnevo.index.backup;

import com.melnevo.index.backup.tempfile.TemporaryFileIndexBackupTarget;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The layout of a backup: a ZIP archive with the entry {@link #INFO_ENTRY}, the stores of the global data below
 * {@link #GLOBAL_FOLDER} and, for each project, its {@link #PROJECT_INFO_ENTRY} and its stores below
 * {@link #PROJECTS_FOLDER}ID/{@link #STORES_FOLDER}. A store entry holds the store's entries, each as key length,
 * key, value length and value.
 */
public class BackupArchive {

	/** The entry that describes the backup. */
	public static final String INFO_ENTRY = "backup-info.json";

	/** The folder of the global stores. */
	public static final String GLOBAL_FOLDER = "global/";

	/** The folder of the projects. */
	public static final String PROJECTS_FOLDER = "projects/";

	/** The entry, in the folder of a project, that holds its ProjectInfo. */
	public static final String PROJECT_INFO_ENTRY = "project-info.json";

	/** The folder, in the folder of a project, of its stores. */
	public static final String STORES_FOLDER = "stores/";

	/** Writes all entries of the store to the stream. Returns the number of entries. */
	public static int writeStore(IStore store, OutputStream stream) throws StorageException, IOException {
		List<byte[][]> entries = new ArrayList<>();
		// All entries are buffered in memory before anything is written. The empty prefix covers
		// the whole store.
		store.scan(new byte[0], (key, value) -> entries.add(new byte[][] { key, value }));
		DataOutputStream output = new DataOutputStream(stream);
		for (byte[][] entry : entries) {
			// DataOutputStream writes ints big-endian, which DataInputStream.readInt reads back.
			// For example, a 3-byte key with a 5-byte value takes 4+3+4+5 = 16 bytes.
			output.writeInt(entry[0].length);
			output.write(entry[0]);
			output.writeInt(entry[1].length);
			output.write(entry[1]);
		}
		// Flushed but not closed, so the caller's stream, such as a ZIP entry stream, stays open
		// for more entries.
		output.flush();
		return entries.size();
	}

	/** Reads the entries written by {@link #writeStore(IStore, OutputStream)} from the stream. */
	public static List<byte[][]> readStore(InputStream stream) throws IOException {
		DataInputStream input = new DataInputStream(stream);
		List<byte[][]> entries = new ArrayList<>();
		while (true) {
			int keyLength;
			try {
				// Only this first read of a record is guarded. End of stream exactly at a record
				// boundary ends the list, and an empty stream gives an empty list.
				keyLength = input.readInt();
			} catch (EOFException e) {
				return entries;
			}
			byte[] key = input.readNBytes(keyLength);
			// If the stream ends before the value length, readInt throws EOFException out of the
			// method, since that read is not guarded.
			byte[] value = input.readNBytes(input.readInt());
			entries.add(new byte[][] { key, value });
		}
	}

	/** Stores the entries in the store. */
	public static void putAll(List<byte[][]> entries, IStore store) throws StorageException {
		for (byte[][] entry : entries) {
			store.put(entry[0], entry[1]);
		}
	}

	/**
	 * Returns the file of the backup with the URI: a temporary file or a file URI. Throws if there is no such
	 * file.
	 */
	public static File resolveFile(URI uri, IndexLayer indexLayer) throws StorageException {
		// A non-null name means the URI denotes a temporary file, which is looked up in the global
		// TemporaryFileIndex. Otherwise only file URIs are accepted.
		String temporaryFileName = TemporaryFileIndexBackupTarget.getFileName(uri);
		File file;
		if (temporaryFileName != null) {
			file = indexLayer.openGlobalIndex(TemporaryFileIndex.class).getFile(temporaryFileName);
		} else if ("file".equals(uri.getScheme())) {
			file = new File(uri);
		} else {
			throw new StorageException("Backups can only be read from files, not from " + uri, null);
		}
		// getFile returns null for unknown or vanished files, and a file URI may point to a folder
		// or to nothing. All of these end in the same error.
		if (file == null || !file.isFile()) {
			throw new StorageException("There is no backup at " + uri, null);
		}
		return file;
	}
}
