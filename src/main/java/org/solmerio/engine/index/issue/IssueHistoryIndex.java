/*
 * Stores issues by id in the store "issues", opened as a history store. Reads and writes go
 * through openHistoryStore, which uses the index's history access option or, without one, the
 * latest unbranched state, so the same option fixes both the time read and the time written.
 * getChangeTimestamps instead scans the store opened without an option and takes the write times
 * from the stored keys.
 */
package org.solmerio.engine.index.issue;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The issues of a project over time (unbranched): each update of the issues is written at its time, and a read
 * sees the issues as of the time of its history access option (the latest without one).
 */
public class IssueHistoryIndex extends IndexBase implements IProjectIndex {

	/** The name of the store. */
	private static final String STORE_NAME = "issues";

	/** Returns the issue with the id, or null. */
	public MelnevoIssue getById(String id) throws StorageException {
		byte[] value = openHistoryStore().get(StringUtils.stringToBytes(id));
		if (value == null) {
			return null;
		}
		return deserializeValue(value, MelnevoIssue.class);
	}

	/** Returns all issues as of the read time. */
	public List<MelnevoIssue> getAllIssues() throws StorageException {
		List<byte[]> values = new ArrayList<>();
		// Values are gathered first and deserialized after the scan, because deserialization
		// throws the checked StorageException, which the callback cannot throw.
		openHistoryStore().scan(new byte[0], (key, value) -> values.add(value));
		List<MelnevoIssue> issues = new ArrayList<>();
		for (byte[] value : values) {
			issues.add(deserializeValue(value, MelnevoIssue.class));
		}
		return issues;
	}

	/** Writes the issue at the write time. */
	public void setIssue(MelnevoIssue issue) throws StorageException {
		// The issue's id is the key, so writing an issue with an existing id replaces it from the
		// write time on.
		openHistoryStore().put(StringUtils.stringToBytes(issue.getId()), serializeValue(issue));
	}

	/** Removes the issue at the write time. */
	public void removeIssue(String id) throws StorageException {
		openHistoryStore().remove(StringUtils.stringToBytes(id));
	}

	/** Returns the times at which issues were written, ascending. */
	public List<Long> getChangeTimestamps() throws StorageException {
		TreeSet<Long> timestamps = new TreeSet<>();
		// Each scanned key's last 19 characters are parsed as a number; the TreeSet drops repeated
		// times and sorts them ascending, and a key shorter than 19 characters makes substring
		// throw.
		storageSystem.openStore(getIndexName() + "." + STORE_NAME).scan(new byte[0], (key, value) -> {
			String text = StringUtils.bytesToString(key);
			timestamps.add(Long.parseLong(text.substring(text.length() - 19)));
		});
		return new ArrayList<>(timestamps);
	}

	/** Opens the store as of the history access option, the latest state without one. */
	private IStore openHistoryStore() throws StorageException {
		return storageSystem.openStore(getIndexName() + "." + STORE_NAME,
				historyOption == null ? HistoryAccessOption.readHeadUnbranched() : historyOption);
	}
}
