/*
 * Carries the registration data of one option as an immutable value, created by the registry when
 * an option is registered and read back when values are looked up, defaulted or listed.
 */
package org.solmerio.engine.index.option;

import org.solmerio.engine.index.shared.IOption;

/** Describes a registered option: its name, description and class, and how it is stored and shown. */
public class OptionDescriptor {

	/** The name under which the option is stored. */
	private final String name;

	/** The description shown to the user. */
	private final String description;

	/** The class of the option's values. */
	private final Class<? extends IOption> optionClass;

	/** Whether the option holds several values, each under its own selector. */
	private final boolean multiOption;

	/** Whether user interfaces should leave the option out of their option listings. */
	private final boolean hidden;

	/** Constructor. */
	public OptionDescriptor(String name, String description, Class<? extends IOption> optionClass,
			boolean multiOption, boolean hidden) {
		// No argument is checked here; duplicate names are rejected by the registry before it
		// builds a descriptor.
		this.name = name;
		this.description = description;
		this.optionClass = optionClass;
		this.multiOption = multiOption;
		this.hidden = hidden;
	}

	/** Returns the name under which the option is stored. */
	public String getName() {
		return name;
	}

	/** Returns the description shown to the user. */
	public String getDescription() {
		return description;
	}

	/** Returns the class of the option's values. */
	public Class<? extends IOption> getOptionClass() {
		return optionClass;
	}

	/** Returns whether the option holds several values, each under its own selector. */
	public boolean isMultiOption() {
		// For a multi option the registry gives no default without a selector, and its listing
		// holds only the stored name:selector entries.
		return multiOption;
	}

	/** Returns whether user interfaces should leave the option out of their option listings. */
	public boolean isHidden() {
		return hidden;
	}
}
