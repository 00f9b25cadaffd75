/*
 * Hands strings kept by older callers to the UniformPath constructor, so they get the same
 * normalization, with null becoming the root.
 */
package org.solmerio.lib.commons.uniformpath;

/** Converts the uniform paths that older code keeps as strings into {@link UniformPath}s. */
public class UniformPathCompatibilityUtil {

	/** Returns the uniform path of the string. */
	public static UniformPath convert(String uniformPath) {
		return new UniformPath(uniformPath);
	}
}
