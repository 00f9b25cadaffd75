/*
 * Stores one serialized ElementHistoryEntry per uniform path in the "elementhistory" store, with
 * the path's bytes as the whole key. Single reads and writes therefore go straight to one key, and
 * a full listing is a scan from the empty key. setValue overwrites any earlier entry of the path.
 * getValues builds on getValue, and getAllEntries on the scan.
 */
package org.solmerio.engine.index.repository.history;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** The last change of each element (file) of the repository by uniform path, historized by commit. */
public class ElementHistoryIndex extends IndexBase implements IProjectIndex {

	/** The name of the store. */
	public static final String STORE_NAME = "elementhistory";

	/** Returns the entry of the element, or null. */
	public ElementHistoryEntry getValue(String uniformPath) throws StorageException {
		// An absent path yields null, and getValues keeps that null in place so its results line
		// up with the input list.
		byte[] value = openStore(STORE_NAME).get(StringUtils.stringToBytes(uniformPath));
		if (value == null) {
			return null;
		}
		return deserializeValue(value, ElementHistoryEntry.class);
	}

	/** Returns the entries of the elements, in order, with null for an element without entry. */
	public List<ElementHistoryEntry> getValues(List<String> uniformPaths) throws StorageException {
		List<ElementHistoryEntry> entries = new ArrayList<>();
		for (String uniformPath : uniformPaths) {
			entries.add(getValue(uniformPath));
		}
		return entries;
	}

	/** Returns all elements with their entries. */
	public PairList<String, ElementHistoryEntry> getAllEntries() throws StorageException {
		PairList<String, ElementHistoryEntry> entries = new PairList<>();
		List<byte[][]> raw = new ArrayList<>();
		// The scan callback only copies each key and value. Decoding the path and deserializing
		// the entry happen after the scan returns, in the order the scan delivered them.
		openStore(STORE_NAME).scan(new byte[0], (key, value) -> raw.add(new byte[][] { key, value }));
		for (byte[][] entry : raw) {
			entries.add(StringUtils.bytesToString(entry[0]), deserializeValue(entry[1], ElementHistoryEntry.class));
		}
		return entries;
	}

	/** Sets the entry of the element. */
	public void setValue(String uniformPath, ElementHistoryEntry entry) throws StorageException {
		openStore(STORE_NAME).put(StringUtils.stringToBytes(uniformPath), serializeValue(entry));
	}
}
