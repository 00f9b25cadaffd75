package com.melnevo.index.option;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.solmerio.engine.index.option.OptionDescriptor;
import org.solmerio.engine.index.shared.IOption;

/** The registry of the options that can be set for a project. */
public class ProjectOptionRegistry {

	/** The single instance. */
	private static final ProjectOptionRegistry INSTANCE = new ProjectOptionRegistry();

	/** The registered descriptors by option name. */
	private final Map<String, OptionDescriptor> descriptors = new TreeMap<>();

	/** Returns the single instance. */
	public static ProjectOptionRegistry getInstance() {
		return INSTANCE;
	}

	/**
	 * Registers an option. A multi option holds several values, each under its own selector; a hidden
	 * option is left out of option listings by user interfaces. A name can be registered only once.
	 */
	public synchronized void registerOptionDescriptor(String name, String description,
			Class<? extends IOption> optionClass, boolean multiOption, boolean hidden) {
		if (descriptors.containsKey(name)) {
			throw new IllegalArgumentException("Option " + name + " is already registered.");
		}
		descriptors.put(name, new OptionDescriptor(name, description, optionClass, multiOption, hidden));
	}

	/** Returns the descriptor of the option with the given name, or null if there is none. */
	public synchronized OptionDescriptor getOptionDescriptor(String name) {
		return descriptors.get(name);
	}

	/** Returns the descriptors of all registered options, sorted by name. */
	public synchronized List<OptionDescriptor> getOptionDescriptors() {
		return new ArrayList<>(descriptors.values());
	}
}
