/*
 * Maps PL/SQL procedure keys to source locations in one store of the index. Single keys are set or
 * removed, and reads go either by key prefixes or over the whole store. Values are SourceLocation
 * objects serialized through the IndexBase helpers.
 */
package com.melnevo.index.testgap.plsql;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eu.cqse.solmerio.engine.testgap.melnevo.SourceLocation;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The PL/SQL procedures of a project, historized: the key "PACKAGE/PROCEDURE" (upper case, as the hierarchical
 * profiler names them; an overloaded procedure gets a suffix) mapped to the procedure's source location.
 */
public class HProfMethodMappingIndex extends IndexBase implements IProjectIndex {

	/** The name of the store. */
	private static final String STORE = "mappings";

	/** Sets the location of the procedure key. */
	public void setLocation(String key, SourceLocation location) throws StorageException {
		openStore(STORE).put(StringUtils.stringToBytes(key), serializeValue(location));
	}

	/** Removes the procedure key. */
	public void removeLocation(String key) throws StorageException {
		openStore(STORE).remove(StringUtils.stringToBytes(key));
	}

	/** Returns the locations of all keys that start with one of the prefixes, with the prefix they matched. */
	public PairList<String, SourceLocation> getEntriesStartingWith(Collection<String> prefixes)
			throws StorageException {
		PairList<String, SourceLocation> result = new PairList<>();
		// Each prefix is scanned on its own, so a key matching several prefixes appears once for
		// each; e.g. "PKG/PROC" is found under both "PKG/" and "PKG/PROC". Results follow the
		// order of the prefixes, and an empty prefix matches every key.
		for (String prefix : prefixes) {
			List<byte[]> values = new ArrayList<>();
			// Only values are collected and deserialized after the scan; the found key is dropped
			// in favour of the prefix.
			openStore(STORE).scan(StringUtils.stringToBytes(prefix), (key, value) -> values.add(value));
			for (byte[] value : values) {
				result.add(prefix, deserializeValue(value, SourceLocation.class));
			}
		}
		return result;
	}

	/** Returns all keys with their locations. */
	public PairList<String, SourceLocation> getAllEntries() throws StorageException {
		List<byte[][]> raw = new ArrayList<>();
		// Pairs are gathered during the scan and deserialized only after it ends.
		openStore(STORE).scan(new byte[0], (key, value) -> raw.add(new byte[][] { key, value }));
		PairList<String, SourceLocation> result = new PairList<>();
		for (byte[][] entry : raw) {
			result.add(StringUtils.bytesToString(entry[0]), deserializeValue(entry[1], SourceLocation.class));
		}
		return result;
	}
}
