/*
 * Maps each attribute the HTML writer can emit to its exact spelling in HTML, because a hyphenated
 * name like "http-equiv" can't be an enum constant name.
 */
package org.solmerio.lib.commons.html;

/** The HTML attributes that the writer writes. */
public enum EHTMLAttribute {

	/** The HTTP header a meta element stands for. */
	HTTP_EQUIV("http-equiv"),

	/** The content of a meta element. */
	CONTENT("content");

	/** The attribute name. */
	private final String name;

	/** Constructor. */
	EHTMLAttribute(String name) {
		this.name = name;
	}

	/** Returns the attribute name. */
	public String getName() {
		return name;
	}
}
