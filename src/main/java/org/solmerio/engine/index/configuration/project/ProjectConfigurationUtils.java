package org.solmerio.engine.index.configuration.project;

import java.util.regex.Pattern;

/**
 * Utility methods for project configurations.
 */
public class ProjectConfigurationUtils {

	/**
	 * Pattern of a valid project id or alias: one or more of the characters
	 * -_.a-zA-Z0-9.
	 */
	public static final Pattern PROJECT_ID_REGEX = Pattern.compile("^[-_.a-zA-Z0-9]+$");

	/** Returns whether the given string is a valid project id or alias. */
	public static boolean isValidIdOrAlias(String idOrAlias) {
		return idOrAlias != null && PROJECT_ID_REGEX.matcher(idOrAlias).matches();
	}
}
