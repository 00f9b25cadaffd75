/*
 * Maps each literal, used as the store key, to its per-file occurrence counts, kept as a plain map
 * in the "literals" store. setValue and removeValue change one literal at a time. getAllEntries
 * scans the whole store and rebuilds a CounterSet for every key, returning them in the order the
 * scan yields them.
 */
package com.melnevo.index.audit.analysis.redundantliterals;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The string literals of a project's code (with their quotes) and their occurrences per file, historized. It exists
 * only where the analysis of redundant literals ran.
 */
public class RedundantLiteralIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "redundantliterals";

	/** {@inheritDoc} */
	@Override
	public String getIndexName() {
		return INDEX_NAME;
	}

	/** Stores the occurrences per file of the literal. */
	public void setValue(String literal, CounterSet<String> occurrencesByFile) throws StorageException {
		// The counter set is stored in its map form, so reading it back means rebuilding a
		// CounterSet from the counts.
		openStore("literals").put(StringUtils.stringToBytes(literal), serializeValue(occurrencesByFile.toMap()));
	}

	/** Removes the literal. */
	public void removeValue(String literal) throws StorageException {
		openStore("literals").remove(StringUtils.stringToBytes(literal));
	}

	/** Returns all literals with their occurrences per file, sorted by literal. */
	@SuppressWarnings("unchecked")
	public PairList<String, CounterSet<String>> getAllEntries() throws StorageException {
		List<byte[][]> raw = new ArrayList<>();
		// The empty prefix makes the scan cover every key. Raw pairs are collected first and only
		// converted after the scan has finished.
		openStore("literals").scan(new byte[0], (key, value) -> raw.add(new byte[][] { key, value }));
		PairList<String, CounterSet<String>> entries = new PairList<>();
		for (byte[][] entry : raw) {
			CounterSet<String> occurrences = new CounterSet<>();
			// Deserialized as a raw LinkedHashMap, hence the unchecked warning. Each file-to-count
			// pair is fed to inc, so {A.java=3} gives A.java a count of 3.
			Map<String, Integer> counts = deserializeValue(entry[1], LinkedHashMap.class);
			counts.forEach(occurrences::inc);
			entries.add(StringUtils.bytesToString(entry[0]), occurrences);
		}
		return entries;
	}
}
