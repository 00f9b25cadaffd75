/*
 * Maps each result format to the Content-Type string sent with it. The text formats name UTF-8 as
 * their charset, while SVG and ZIP carry none.
 */
package org.solmerio.engine.service.shared;

/** The MIME types of service results. */
public enum EMimeType {

	/** Plain text. */
	PLAIN("text/plain; charset=UTF-8"),

	/** JSON. */
	JSON("application/json; charset=UTF-8"),

	/** CSV. */
	CSV("text/csv; charset=UTF-8"),

	/** SVG image. */
	SVG("image/svg+xml"),

	/** ZIP archive. */
	ZIP("application/zip"),

	/** XML. */
	XML("application/xml; charset=UTF-8");

	/** The MIME type string. */
	private final String type;

	/** Constructor. */
	EMimeType(String type) {
		this.type = type;
	}

	/** Returns the MIME type string. */
	public String getType() {
		return type;
	}
}
