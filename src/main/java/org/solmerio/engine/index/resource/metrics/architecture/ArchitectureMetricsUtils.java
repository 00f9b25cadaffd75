package org.solmerio.engine.index.resource.metrics.architecture;

/** Tells the architecture definitions apart from the code in a project's files. */
public class ArchitectureMetricsUtils {

	/** The file extension of architecture definitions. */
	private static final String ARCHITECTURE_EXTENSION = ".architecture";

	/** Returns whether the uniform path names an architecture definition file. */
	public static boolean isArchitectureDefinitionFile(String uniformPath) {
		return uniformPath.endsWith(ARCHITECTURE_EXTENSION);
	}
}
