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
			if (segment.equals("..") && !segments.isEmpty()) {
				segments.remove(segments.size() - 1);
			} else {
				segments.add(segment);
			}
		}
		return String.join("/", segments);
	}

	/** Returns the last segment of the uniform path (the file or folder name). */
	public static String getElementName(String uniformPath) {
		return uniformPath.substring(uniformPath.lastIndexOf('/') + 1);
	}
}
