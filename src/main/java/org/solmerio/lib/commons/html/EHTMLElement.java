/*
 * Lists the HTML elements the writer can emit; each tag name comes from the constant's own name in
 * lowercase, so adding a constant also adds a tag.
 */
package org.solmerio.lib.commons.html;

import java.util.Locale;

/** The HTML elements that the writer writes. */
public enum EHTMLElement {

	/** The document. */
	HTML,

	/** The head. */
	HEAD,

	/** The body. */
	BODY,

	/** Meta data. */
	META,

	/** The title. */
	TITLE,

	/** A style sheet. */
	STYLE,

	/** A heading of the first level. */
	H1,

	/** A heading of the second level. */
	H2,

	/** An unordered list. */
	UL,

	/** A list item. */
	LI,

	/** A paragraph. */
	P;

	/** Returns the tag name. */
	public String getTagName() {
		// With Locale.ROOT, lowercasing doesn't depend on the default locale; under a Turkish
		// default, "TITLE" would get a dotless i.
		return name().toLowerCase(Locale.ROOT);
	}
}
