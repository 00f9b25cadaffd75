package com.melnevo.service.search.result;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Class that encapsulates the position of a search hit in the source text */
@ExportToTypeScript
public class SearchHitLocation {
	/** The offset of the hit */
	@JsonProperty("offset")
	private final int offset;

	/** Hit length */
	@JsonProperty("length")
	private final int length;

	/** Constructor */
	public SearchHitLocation(int offset, int length) {
		// Offset and length are stored without checks and serialized as given.
		this.length = length;
		this.offset = offset;
	}

	/** Getter */
	public int getOffset() {
		return offset;
	}

	/** Getter */
	public int getLength() {
		return length;
	}

}
