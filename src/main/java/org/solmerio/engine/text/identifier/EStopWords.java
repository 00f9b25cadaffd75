/*
 * Holds fixed English and German stop word sets. It tests a word against one list, or through
 * isAnyStopWord against every list in declaration order, stopping at the first list that contains
 * it.
 */
package org.solmerio.engine.text.identifier;

import java.util.Set;

/** Lists of stop words: words too common in natural language to be worth searching for. */
public enum EStopWords {

	/** English stop words. */
	ENGLISH("a", "an", "and", "are", "as", "at", "be", "but", "by", "for", "from", "if", "in", "into", "is", "it",
			"no", "not", "of", "on", "or", "such", "that", "the", "their", "then", "there", "these", "they", "this",
			"to", "was", "will", "with"),

	/** German stop words. */
	GERMAN("aber", "als", "am", "auf", "aus", "bei", "das", "dass", "dem", "den", "der", "des", "die", "ein", "eine",
			"einer", "es", "für", "im", "ist", "mit", "nicht", "oder", "sich", "sie", "und", "von", "zu");

	/** The stop words, in lower case. */
	private final Set<String> words;

	/** Constructor. */
	EStopWords(String... words) {
		// Set.of gives an unmodifiable set and throws on a duplicate word, so a repeated entry
		// makes loading the enum fail.
		this.words = Set.of(words);
	}

	/** Returns whether the word (in any case) is a stop word of this list. */
	public boolean isStopWord(String word) {
		// Only the word is lowered, so entries must be written in lower case to ever match.
		// Example: "The" matches ENGLISH.
		return words.contains(word.toLowerCase());
	}

	/** Returns whether the word (in any case) is a stop word of any list. */
	public static boolean isAnyStopWord(String word) {
		for (EStopWords stopWords : values()) {
			if (stopWords.isStopWord(word)) {
				return true;
			}
		}
		return false;
	}
}
