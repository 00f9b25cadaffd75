/*
 * Pairs a token's source kind with its source name as a value object. Two instances are equal when
 * both parts are equal, so it can serve as a key in hash-based collections.
 */
package com.melnevo.index.search;

import java.util.Objects;

/** The text a search token comes from: its kind and its name (path, issue id or commit). */
public class SearchSource {

	/** The kind of source. */
	private final ESearchTokenSourceType sourceType;

	/** The name of the source. */
	private final String sourceName;

	/** Constructor. */
	public SearchSource(ESearchTokenSourceType sourceType, String sourceName) {
		this.sourceType = sourceType;
		this.sourceName = sourceName;
	}

	/** Returns the kind of source. */
	public ESearchTokenSourceType getSourceType() {
		return sourceType;
	}

	/** Returns the name of the source. */
	public String getSourceName() {
		return sourceName;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		// A null name equals only a null name, through Objects.equals.
		return other instanceof SearchSource source && sourceType == source.sourceType
				&& Objects.equals(sourceName, source.sourceName);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Hashes the same two parts that equals compares, so equal sources always share a hash
		// code.
		return Objects.hash(sourceType, sourceName);
	}
}
