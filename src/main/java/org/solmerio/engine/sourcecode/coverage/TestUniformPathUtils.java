/*
 * Turns a test path into the single string that serves as both test id and uniform path:
 * backslashes become slashes, then all leading and trailing slashes are stripped. The other two
 * methods only reuse that conversion.
 */
package org.solmerio.engine.sourcecode.coverage;

import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Conversions of the uniform paths of tests: the test's path without leading or trailing slashes. */
public class TestUniformPathUtils {

	/** Returns the uniform path string of the test path. */
	public static String convertToTestUniformPathString(String testPath) {
		// Replacing first lets backslash ends be stripped too, e.g. "\\a\\b\\" becomes "a/b". A
		// null path throws NullPointerException here.
		String path = testPath.replace('\\', '/');
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		// An input made only of slashes ends as "", because the loops stop once the string is
		// empty.
		while (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		return path;
	}

	/** Returns the id of the test with the path: its uniform path string. */
	public static String convertToTestId(String testPath) {
		return convertToTestUniformPathString(testPath);
	}

	/** Returns the uniform path of the test path. */
	public static UniformPath convertToUniformPath(String testPath) {
		return UniformPath.valueOf(convertToTestUniformPathString(testPath));
	}
}
