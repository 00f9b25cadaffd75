/*
 * Holds the one registry of project options. The registry is created when the class loads, so its
 * constructor registers the SAP system option exactly once, before getInstance can hand it out.
 */
package com.melnevo.index.option;

import com.melnevo.index.sap.SAPSystemOption;

import org.solmerio.engine.index.option.OptionRegistryBase;

/** The registry of the options that can be set for a project. */
public class ProjectOptionRegistry extends OptionRegistryBase {

	/** The single instance. */
	private static final ProjectOptionRegistry INSTANCE = new ProjectOptionRegistry();

	/** Constructor; registers the options of the analysis engine. */
	private ProjectOptionRegistry() {
		registerOptionDescriptor(SAPSystemOption.OPTION_NAME, "The system id of the SAP system the project analyzes.",
				SAPSystemOption.class, false, false);
	}

	/** Returns the single instance. */
	public static ProjectOptionRegistry getInstance() {
		return INSTANCE;
	}
}
