package org.solmerio.engine.index.resource;

/** A file's text formatted for display: the style of its tokens. */
public class FormattedTokenElementInfo {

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
}
