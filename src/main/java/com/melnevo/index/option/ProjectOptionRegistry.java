package com.melnevo.index.option;

import org.solmerio.engine.index.option.OptionRegistryBase;

/** The registry of the options that can be set for a project. */
public class ProjectOptionRegistry extends OptionRegistryBase {

	/** The single instance. */
	private static final ProjectOptionRegistry INSTANCE = new ProjectOptionRegistry();

	/** Returns the single instance. */
	public static ProjectOptionRegistry getInstance() {
		return INSTANCE;
	}
}
