/*
 * Jackson-serializable holder of a file's path, its text and its styled tokens. The token list
 * starts empty, and the class never fills it itself: tokens are added through the list that
 * getTokens returns.
 */
package org.solmerio.engine.index.resource;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/** A file's text formatted for display: the style of its tokens. */
public class FormattedTokenElementInfo {

	/** The uniform path of the file. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** The text of the file. */
	@JsonProperty("text")
	private final String text;

	/** The tokens of the text with their styles, in the order of the text. */
	@JsonProperty("tokens")
	private final List<StyledToken> tokens = new ArrayList<>();

	/** Constructor. */
	public FormattedTokenElementInfo(String uniformPath, String text) {
		this.uniformPath = uniformPath;
		this.text = text;
	}

	/** @see #uniformPath */
	public String getUniformPath() {
		return uniformPath;
	}

	/** @see #text */
	public String getText() {
		return text;
	}

	/** @see #tokens */
	public List<StyledToken> getTokens() {
		// Returns the internal list itself, not a copy; adding to it is how tokens get in.
		return tokens;
	}

	/** The display style of a token. */
	public enum TokenStyle {

		/** Plain text, e.g. identifiers and operators. */
		DEFAULT,

		/** A keyword. */
		KEYWORD,

		/** A string or number literal. */
		LITERAL,

		/** A comment. */
		COMMENT
	}

	/** A token of the text, its line (counted from 1) and its style. */
	public static class StyledToken {

		/** The text of the token. */
		@JsonProperty("text")
		private final String text;

		/** The line of the token's start, counted from 1. */
		@JsonProperty("line")
		private final int line;

		/** The style. */
		@JsonProperty("style")
		private final TokenStyle style;

		/** Constructor. */
		public StyledToken(String text, int line, TokenStyle style) {
			// StyledToken has no getters; its fields reach the outside through their @JsonProperty
			// annotations when serialized.
			this.text = text;
			this.line = line;
			this.style = style;
		}
	}
}
