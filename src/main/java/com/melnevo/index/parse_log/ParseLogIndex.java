/*
 * Stores read problems in the store "entries" under keys of path, commit and message, so one
 * prefix scan finds the entries of a file at a commit and the empty prefix finds all of them.
 * Every reader relies on that key layout.
 */
package com.melnevo.index.parse_log;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** The parse log of a project: the problems of reading files, by file and commit. */
public class ParseLogIndex extends IndexBase implements IProjectIndex {

	/** Adds the entry; entries of the same file and commit are kept apart by their message. */
	public void addEntry(ParseLogEntry entry) throws StorageException {
		// Adding an entry with the same path, commit and message again gives the same key, so it
		// replaces the earlier entry rather than adding a second one.
		openStore("entries").put(
				StringUtils.stringToBytes(createPrefix(entry.getUniformPath(), entry.getCommit()) + entry.getMessage()),
				serializeValue(entry));
	}

	/** Returns the entries of the file at the commit. */
	public List<ParseLogEntry> getParseLogEntries(String uniformPath, CommitDescriptor commit) throws StorageException {
		return scan(createPrefix(uniformPath, commit));
	}

	/** Returns all entries. */
	public List<ParseLogEntry> getAllParseLogEntries() throws StorageException {
		return scan("");
	}

	/** Returns the number of entries. */
	public int getNumberOfEntries() throws StorageException {
		// The count sits in an array because the lambda may only capture effectively final
		// variables.
		int[] count = { 0 };
		openStore("entries").scan(new byte[0], (key, value) -> count[0]++);
		return count[0];
	}

	/** Returns the entries whose keys start with the prefix. */
	private List<ParseLogEntry> scan(String prefix) throws StorageException {
		List<byte[]> values = new ArrayList<>();
		openStore("entries").scan(StringUtils.stringToBytes(prefix), (key, value) -> values.add(value));
		List<ParseLogEntry> entries = new ArrayList<>();
		for (byte[] value : values) {
			entries.add(deserializeValue(value, ParseLogEntry.class));
		}
		return entries;
	}

	/** Returns the start of the keys of the entries of the file at the commit. */
	private static String createPrefix(String uniformPath, CommitDescriptor commit) {
		// The separator after each part keeps one path from matching a longer path that starts
		// with it; without it, "a" would also match "ab".
		return uniformPath + "\0" + commit + "\0";
	}
}
