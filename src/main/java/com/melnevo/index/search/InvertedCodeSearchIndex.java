/*
 * Stores the serialized array of occurrences under each lower-case word. The synchronizer writes
 * the whole index at once through replaceAll. Queries either read exact words with getTokensByText
 * or complete a prefix with getTokensByPrefix, and both decode values through read, which turns a
 * missing value into an empty list.
 */
package com.melnevo.index.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** The words of a project's files, paths, commits and issues: for each word in lower case, where it occurs. */
public class InvertedCodeSearchIndex extends IndexBase implements IProjectIndex {

	/** Returns, for each word (in lower case), the mutable list of its occurrences; empty for an unknown word. */
	public List<List<SearchToken>> getTokensByText(List<String> words) throws StorageException {
		List<List<SearchToken>> result = new ArrayList<>();
		for (String word : words) {
			// Each word gives one list at its own position, so the result lines up with the input.
			// Words must already be in lower case to match the keys.
			result.add(read(openStore("tokens").get(StringUtils.stringToBytes(word))));
		}
		return result;
	}

	/**
	 * Returns occurrences of the words starting with the prefix (in lower case), in word order, at most the given
	 * number; of the occurrences of one spelling only the first is returned, of paths one per path.
	 */
	public List<SearchToken> getTokensByPrefix(String prefix, int maxTokens) throws StorageException {
		List<byte[]> values = new ArrayList<>();
		openStore("tokens").scan(StringUtils.stringToBytes(prefix), (key, value) -> values.add(value));
		List<SearchToken> result = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		for (byte[] value : values) {
			for (SearchToken token : read(value)) {
				// Path tokens are deduplicated by path, marked with a leading NUL that no word
				// from the tokenizer can contain. Other tokens are deduplicated by spelling, so
				// "Map" found in two files yields only the first occurrence, while a path token
				// for "src/map/X.java" counts once beside it.
				String identity = token.getSourceType() == ESearchTokenSourceType.PATH ? "\0" + token.getSourceName()
						: token.getText();
				// A maxTokens of zero or less gives an empty result; the loop still reads every
				// scanned value.
				if (result.size() < maxTokens && seen.add(identity)) {
					result.add(token);
				}
			}
		}
		return result;
	}

	/** Replaces the whole index by the occurrences of the given words (in lower case). */
	public void replaceAll(Map<String, List<SearchToken>> tokensByWord) throws StorageException {
		IStore store = openStore("tokens");
		List<byte[]> keys = new ArrayList<>();
		// Keys are collected first and removed only after the scan returns, so the scan never
		// walks a store that is being changed.
		store.scan(new byte[0], (key, value) -> keys.add(key));
		for (byte[] key : keys) {
			store.remove(key);
		}
		for (Map.Entry<String, List<SearchToken>> entry : tokensByWord.entrySet()) {
			store.put(StringUtils.stringToBytes(entry.getKey()), serializeValue(entry.getValue()));
		}
	}

	/** Returns the token list of a stored value, or an empty list. */
	private List<SearchToken> read(byte[] value) throws StorageException {
		if (value == null) {
			return new ArrayList<>();
		}
		return new ArrayList<>(Arrays.asList(deserializeValue(value, SearchToken[].class)));
	}
}
