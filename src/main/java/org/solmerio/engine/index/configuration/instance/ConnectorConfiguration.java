/*
 * Jackson-mapped settings of one connector: its type, which is the kind of name
 * ConfigRegistry.createConnectorDescriptor looks up, and its option values. The options are held
 * in insertion order in a map the object owns, and sortOptionMap reorders them to follow the
 * descriptors.
 */
package org.solmerio.engine.index.configuration.instance;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;

/** The configuration of one connector of a project: its type and its option values by option name. */
public class ConnectorConfiguration {

	/** The type, the readable name of the connector (e.g. "Git"). */
	@JsonProperty("type")
	private final String type;

	/** The option values by option name. */
	@JsonProperty("options")
	private Map<String, String> options;

	/** Constructor. */
	@JsonCreator
	public ConnectorConfiguration(@JsonProperty("type") String type,
			@JsonProperty("options") Map<String, String> options) {
		this.type = type;
		// The options are copied into a map of their own, so the caller's map is not shared and
		// its order is kept; null options give an empty map.
		this.options = new LinkedHashMap<>();
		if (options != null) {
			this.options.putAll(options);
		}
	}

	/** Constructor for a connector without option values yet. */
	public ConnectorConfiguration(String type) {
		// Starts with an empty option map.
		this(type, null);
	}

	/** Returns the type. */
	public String getType() {
		return type;
	}

	/** Returns the value of the option, or null. */
	public String getOptionValue(String optionName) {
		return options.get(optionName);
	}

	/** Sets the value of the option. */
	public void setOptionValue(String optionName, String value) {
		options.put(optionName, value);
	}

	/** Returns the identifier of the connector's repository: the stored credentials that give its location. */
	public String getIdentifier() {
		// Reads the option "Account" and gives null when it is unset.
		return options.get("Account");
	}

	/** Returns the option values by option name. */
	public Map<String, String> getOptions() {
		// The live map, so changes made to it change the configuration. After sortOptionMap
		// replaces the field, a map obtained earlier no longer reflects later changes.
		return options;
	}

	/** Orders the options as the given descriptors are ordered; options without a descriptor come last. */
	public void sortOptionMap(List<ConfigOptionDescriptorBase> descriptors) {
		// For options b=2, x=9, a=1 and descriptors a, b, the result is a=1, b=2, x=9. Descriptors
		// of unset options add nothing, and putIfAbsent appends the remaining options in their old
		// order.
		Map<String, String> sorted = new LinkedHashMap<>();
		for (ConfigOptionDescriptorBase descriptor : descriptors) {
			if (options.containsKey(descriptor.getName())) {
				sorted.put(descriptor.getName(), options.get(descriptor.getName()));
			}
		}
		options.forEach(sorted::putIfAbsent);
		options = sorted;
	}
}
