package org.solmerio.engine.index.option;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * A registry of options: their descriptors by name, and the reading and writing of their values in an
 * {@link OptionIndexBase}. A value is stored under the option name; an entry of a multi option under the name, ":"
 * and its selector. A value that is not stored reads as the option class's default.
 */
public abstract class OptionRegistryBase {

	/** The separator of option name and selector. */
	public static final char SELECTOR_SEPARATOR = ':';

	/** The registered descriptors by option name. */
	private final Map<String, OptionDescriptor> descriptors = new TreeMap<>();

	/**
	 * Registers an option. A multi option holds several values, each under its own selector; a hidden option is
	 * left out of option listings by user interfaces. A name can be registered only once.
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

	/** Splits "name:selector" into name and selector; the selector is null if there is none. */
	public static Pair<String, String> extractOptionNameAndSelector(String optionName) {
		int index = optionName.indexOf(SELECTOR_SEPARATOR);
		if (index < 0) {
			return new Pair<>(optionName, null);
		}
		return new Pair<>(optionName.substring(0, index), optionName.substring(index + 1));
	}

	/** Returns the storage key of the option value of the category; here the category is not part of it. */
	protected String getKey(String category, String optionName, String selector) {
		if (selector == null) {
			return optionName;
		}
		return optionName + SELECTOR_SEPARATOR + selector;
	}

	/** Returns whether a value of the option is stored. The category is the option set, e.g. "server". */
	public boolean containsOptionValue(String category, String optionName, String selector, OptionIndexBase index)
			throws StorageException {
		return index.getOption(getKey(category, optionName, selector), IOption.class) != null;
	}

	/**
	 * Returns the stored value of the option, or the default of the option class if none is stored; null for a
	 * multi option without selector.
	 */
	public <T extends IOption> T getOption(String category, String optionName, String selector,
			Class<T> optionClass, OptionIndexBase index) throws StorageException {
		T option = index.getOption(getKey(category, optionName, selector), optionClass);
		if (option != null) {
			return option;
		}
		OptionDescriptor descriptor = getOptionDescriptor(optionName);
		if (descriptor != null && descriptor.isMultiOption() && selector == null) {
			return null;
		}
		try {
			return optionClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Option class " + optionClass.getName() + " has no default.", e);
		}
	}

	/** Stores the value of the option. */
	public void putOption(String category, String optionName, String selector, IOption option, OptionIndexBase index)
			throws StorageException {
		index.setOption(getKey(category, optionName, selector), option);
	}

	/** Removes the stored value of the option. */
	public void removeOption(String category, String optionName, String selector, OptionIndexBase index)
			throws StorageException {
		index.removeOption(getKey(category, optionName, selector));
	}

	/**
	 * Returns the values of all registered options by storage key: the stored value or the default of each single
	 * option, and the stored entries of each multi option.
	 */
	public Map<String, IOption> getOptions(String category, OptionIndexBase index) throws StorageException {
		Map<String, IOption> options = new LinkedHashMap<>();
		List<String> keys = index.getOptionKeys();
		for (OptionDescriptor descriptor : getOptionDescriptors()) {
			if (!descriptor.isMultiOption()) {
				options.put(descriptor.getName(),
						getOption(category, descriptor.getName(), null, descriptor.getOptionClass(), index));
				continue;
			}
			for (String key : keys) {
				if (key.startsWith(descriptor.getName() + SELECTOR_SEPARATOR)) {
					options.put(key, index.getOption(key, descriptor.getOptionClass()));
				}
			}
		}
		return options;
	}
}
