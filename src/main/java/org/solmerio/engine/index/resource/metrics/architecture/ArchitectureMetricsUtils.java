package org.solmerio.engine.index.resource.metrics.architecture;

import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Tells the architecture definitions apart from the code in a project's files. */
public class ArchitectureMetricsUtils {

	/** The file extension of architecture definitions. */
	private static final String ARCHITECTURE_EXTENSION = ".architecture";

	/** Returns whether the uniform path names an architecture definition file. */
	public static boolean isArchitectureDefinitionFile(String uniformPath) {
		return uniformPath.endsWith(ARCHITECTURE_EXTENSION);
	}

	/**
	 * Returns the path of the code element that a path below an architecture names: the part after
	 * the architecture file ("-architectures-/a.architecture/src/A.java" gives "src/A.java"); any
	 * other path as it is.
	 */
	public static String removeArchitecturePathPrefix(UniformPath uniformPath) {
		String path = uniformPath.toString();
		int index = path.indexOf(ARCHITECTURE_EXTENSION + "/");
		if (uniformPath.getType() != UniformPath.EType.ARCHITECTURE || index < 0) {
			return path;
		}
		return path.substring(index + ARCHITECTURE_EXTENSION.length() + 1);
	}
}
