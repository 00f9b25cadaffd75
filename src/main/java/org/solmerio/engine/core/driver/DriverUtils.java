/*
 * Parses the opening line of a block expression into its class name.
 */
package org.solmerio.engine.core.driver;

import java.io.IOException;

/** Reads the block expressions that describe the processors of the engine: "class.Name {" and its settings. */
public class DriverUtils {

	/** Returns the class name that opens the block, from its first line. */
	public static String parseBlockExpression(String firstLine) throws IOException {
		// Surrounding space is ignored, so "  foo.Bar {  " gives foo.Bar. A line that is only { or
		// does not end in { throws IOException.
		String line = firstLine.trim();
		if (!line.endsWith("{") || line.length() == 1) {
			throw new IOException("Not the start of a block expression: " + firstLine);
		}
		return line.substring(0, line.length() - 1).trim();
	}
}
