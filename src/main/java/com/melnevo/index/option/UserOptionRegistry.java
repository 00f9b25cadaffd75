/*
 * Holds the one registry of user options and puts the category in front of every key the base
 * registry builds, so the same option set by two users gets two keys.
 */
package com.melnevo.index.option;

import org.solmerio.engine.index.option.OptionRegistryBase;

/**
 * The registry of the options that each user can set. The category of a user option is the user
 * name, so each user has values of his own.
 */
public class UserOptionRegistry extends OptionRegistryBase {

	/** The single instance. */
	private static final UserOptionRegistry INSTANCE = new UserOptionRegistry();

	/** Returns the single instance. */
	public static UserOptionRegistry getInstance() {
		return INSTANCE;
	}

	/** {@inheritDoc} */
	@Override
	protected String getKey(String category, String optionName, String selector) {
		// Example: category "u1" gives "u1/" followed by the base key for the same arguments.
		return category + "/" + super.getKey(category, optionName, selector);
	}
}
