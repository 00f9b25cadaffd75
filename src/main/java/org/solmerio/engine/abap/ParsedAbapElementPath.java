/*
 * Finds the ABAP object type and name of a path by walking its folders upward from the file's
 * parent. It stops at the first folder named like an EAbapObjectType constant and takes the
 * segment below it as the name. The result is fixed at construction, and any path without such a
 * folder throws.
 */
package org.solmerio.engine.abap;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * The ABAP object that a uniform path of exported ABAP sources belongs to. Sources are exported below a folder named
 * by the object type: "TYPE/NAME.abap" for programs, classes and interfaces, "FUGR/NAME/..." for the files of a
 * function group. The nearest such folder above the file names the object.
 */
public class ParsedAbapElementPath {

	/** The file ending of ABAP sources. */
	private static final String ABAP_FILE_ENDING = ".abap";

	/** The object the path belongs to. */
	private final ElementName elementName;

	/**
	 * Parses the path; a folder (a path without the ".abap" ending) is accepted only if allowFolder is set.
	 *
	 * @throws SolmeRioException
	 *             if the path does not name an ABAP object.
	 */
	public ParsedAbapElementPath(String uniformPath, boolean allowFolder) throws SolmeRioException {
		if (!allowFolder && !uniformPath.endsWith(ABAP_FILE_ENDING)) {
			throw new SolmeRioException("Not an ABAP source file: " + uniformPath);
		}
		String[] segments = uniformPath.split("/");
		// Starting one before the last segment keeps i + 1 in range and makes the nearest type
		// folder win: "src/FUGR/ZGRP/LZGRPTOP.abap" gives FUGR ZGRP, and "src/CLAS/ZCL_X.abap"
		// gives CLAS ZCL_X.
		for (int i = segments.length - 2; i >= 0; i--) {
			// Compares ignoring case, and null means the segment is no type name.
			EAbapObjectType type = EnumUtils.valueOfIgnoreCase(EAbapObjectType.class, segments[i]);
			if (type != null) {
				String name = segments[i + 1];
				// Only a file name right below the type folder carries the ending; a function
				// group's folder name does not.
				if (name.endsWith(ABAP_FILE_ENDING)) {
					name = name.substring(0, name.length() - ABAP_FILE_ENDING.length());
				}
				elementName = new ElementName(type, name);
				return;
			}
		}
		// Also reached when the only type name is the last segment, as in the folder path
		// "src/CLAS".
		throw new SolmeRioException("No ABAP object type folder in the path " + uniformPath);
	}

	/** Returns the object the path belongs to. */
	public ElementName getElementName() {
		return elementName;
	}

	/** The type and name of an ABAP object. */
	public static class ElementName {

		/** The object type. */
		private final EAbapObjectType objectType;

		/** The object name. */
		private final String name;

		/** Constructor. */
		public ElementName(EAbapObjectType objectType, String name) {
			this.objectType = objectType;
			this.name = name;
		}

		/** Returns the object type. */
		public EAbapObjectType getObjectType() {
			return objectType;
		}

		/** Returns the object name. */
		public String getName() {
			return name;
		}
	}
}
