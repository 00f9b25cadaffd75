/*
 * Wraps Guava's path segment escaper, so that "a/b c" becomes the single segment "a%2Fb%20c"
 * instead of two segments.
 */
package org.solmerio.engine.service.shared;

import com.google.common.net.UrlEscapers;

/** Helpers for services. */
public class ServiceUtils {

	/** Returns the text escaped for use as one segment of a URL path (a slash is escaped too). */
	public static String encodePathSegment(String text) {
		return UrlEscapers.urlPathSegmentEscaper().escape(text);
	}
}
