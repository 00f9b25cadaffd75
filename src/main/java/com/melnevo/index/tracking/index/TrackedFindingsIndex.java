/*
 * Keeps the findings of each file as one serialized array under the file's uniform path in the
 * store named values. Writes replace the whole array of a path. Reads deserialize it back into a
 * modifiable list, either for one path or for all paths under a prefix.
 */
package com.melnevo.index.tracking.index;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** The alive findings of a project by uniform path, historized by branch and commit. */
public class TrackedFindingsIndex extends IndexBase implements IProjectIndex {

	/** Returns the findings of the path, or null if it has none. */
	public List<TrackedFinding> getValue(String uniformPath) throws StorageException {
		byte[] value = openStore("values").get(StringUtils.stringToBytes(uniformPath));
		if (value == null) {
			return null;
		}
		// Arrays.asList has a fixed size, so copying it into an ArrayList lets callers add or
		// remove findings.
		return new ArrayList<>(Arrays.asList(deserializeValue(value, TrackedFinding[].class)));
	}

	/** Stores the findings of the path; an empty list removes the path. */
	public void setFindings(String uniformPath, List<TrackedFinding> findings) throws StorageException {
		// Removing the key rather than storing an empty array keeps getValue returning null for a
		// path without findings.
		if (findings.isEmpty()) {
			openStore("values").remove(StringUtils.stringToBytes(uniformPath));
		} else {
			openStore("values").put(StringUtils.stringToBytes(uniformPath),
					serializeValue(findings.toArray(new TrackedFinding[0])));
		}
	}

	/** Returns the findings of all paths, sorted by path. */
	public PairList<String, List<TrackedFinding>> getAllEntries() throws StorageException {
		// An empty prefix matches every key.
		return getEntriesStartingWith("");
	}

	/** Returns the findings of the paths that start with the prefix, sorted by path. */
	public PairList<String, List<TrackedFinding>> getEntriesStartingWith(String prefix) throws StorageException {
		List<byte[][]> raw = new ArrayList<>();
		// Keys and values are gathered first and deserialized only after the scan has finished.
		openStore("values").scan(StringUtils.stringToBytes(prefix), (key, value) -> raw.add(new byte[][] { key, value }));
		PairList<String, List<TrackedFinding>> entries = new PairList<>();
		for (byte[][] entry : raw) {
			entries.add(StringUtils.bytesToString(entry[0]),
					new ArrayList<>(Arrays.asList(deserializeValue(entry[1], TrackedFinding[].class))));
		}
		return entries;
	}
}
