package com.melnevo.service.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * The previous and next sibling of a logical location.
 * 
 */
@ExportToTypeScript
public class PreviousNextSiblings {

	/**
	 * The previous sibling. Can be null, if no previous sibling exists.
	 */
	@JsonProperty("previous")
	@Nullable
	private final String previous;

	/**
	 * The next sibling. Can be null, if no next sibling exists.
	 */
	@JsonProperty("next")
	@Nullable
	private final String next;

	/**
	 * Jackson builds the object through this constructor because the fields are final; either
	 * argument may be null when the location has no sibling on that side.
	 */
	@JsonCreator
	public PreviousNextSiblings(@Nullable @JsonProperty("previous") String previous,
			@Nullable @JsonProperty("next") String next) {
		this.previous = previous;
		this.next = next;
	}
}
