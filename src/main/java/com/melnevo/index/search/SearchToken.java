/*
 * One occurrence of a word as stored in the search index and read back through Jackson. The
 * creator constructor takes every field by its JSON name, so the field names and the property
 * names must stay in step.
 */
package com.melnevo.index.search;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/** One occurrence of a word in a searchable text: the word, where it stands and how much a match on it weighs. */
public class SearchToken {

	/** The word as it stands in the text. */
	@JsonProperty("text")
	private final String text;

	/** The kind of text. */
	@JsonProperty("sourceType")
	private final ESearchTokenSourceType sourceType;

	/** The name of the text (path, issue id, commit). */
	@JsonProperty("sourceName")
	private final String sourceName;

	/** The character offset of the word in the text. */
	@JsonProperty("offset")
	private final int offset;

	/** The weight of a match on this word; higher weights rank first. */
	@JsonProperty("weight")
	private final byte weight;

	/** Constructor. */
	@JsonCreator
	public SearchToken(@JsonProperty("text") String text, @JsonProperty("sourceType") ESearchTokenSourceType sourceType,
			@JsonProperty("sourceName") String sourceName, @JsonProperty("offset") int offset,
			@JsonProperty("weight") byte weight) {
		this.text = text;
		this.sourceType = sourceType;
		this.sourceName = sourceName;
		this.offset = offset;
		this.weight = weight;
	}

	/** Returns the word. */
	public String getText() {
		// The original spelling, which may differ in case from the index key.
		return text;
	}

	/** Returns the kind of text. */
	public ESearchTokenSourceType getSourceType() {
		return sourceType;
	}

	/** Returns the name of the text. */
	public String getSourceName() {
		return sourceName;
	}

	/** Returns the offset. */
	public int getOffset() {
		// Counted in chars from the start of the source text; for a path token it is a position
		// within the path.
		return offset;
	}

	/** Returns the weight. */
	public byte getWeight() {
		return weight;
	}

	/** Returns the source of the word. */
	@JsonIgnore
	public SearchSource getSearchSource() {
		// Built fresh on each call and kept out of the JSON by @JsonIgnore, so it adds no property
		// to the stored value.
		return new SearchSource(sourceType, sourceName);
	}
}
