/*
 * Normalizes paths into the form with '/' between segments and splits such paths into parent and
 * last segment; the splitting methods expect that form already.
 */
package org.solmerio.engine.resource.util;

import java.util.ArrayList;
import java.util.List;

/** Utility methods for uniform paths: paths with '/' as separator and no leading or trailing slash. */
public class UniformPathUtils {

	/** The separator of the segments of a uniform path. */
	public static final String SEPARATOR = "/";


	/**
	 * Cleans a path: backslashes become slashes, empty and "." segments are dropped, ".." removes
	 * the segment before it, and no leading or trailing slash remains.
	 */
	public static String cleanPath(String path) {
		List<String> segments = new ArrayList<>();
		for (String segment : path.replace('\\', '/').split("/")) {
			if (segment.isEmpty() || segment.equals(".")) {
				continue;
			}
			// A ".." with nothing before it, or following another "..", is kept, so "a/../../b"
			// becomes "../b". A leading slash is lost, so "/a" becomes "a".
			if (segment.equals("..") && !segments.isEmpty() && !segments.get(segments.size() - 1).equals("..")) {
				segments.remove(segments.size() - 1);
			} else {
				segments.add(segment);
			}
		}
		return String.join("/", segments);
	}

	/** Returns the path without its last segment, e.g. "src" for "src/A.java" and "" for "A.java". */
	public static String getParentPath(String path) {
		int slash = path.lastIndexOf('/');
		return slash < 0 ? "" : path.substring(0, slash);
	}

	/** Returns the last segment of the path, e.g. "A.java" for "src/A.java". */
	public static String getElementName(String path) {
		// Without a slash, lastIndexOf gives -1, so the whole path is returned.
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
