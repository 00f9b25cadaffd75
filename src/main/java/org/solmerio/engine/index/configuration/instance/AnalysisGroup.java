/*
 * Mutable named map of option values, serialized by Jackson. Equality and hash code use only the
 * name, so groups with the same name but different options are equal and collapse into one in sets
 * and map keys.
 */
package org.solmerio.engine.index.configuration.instance;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * An analysis group of a quality indicator in an analysis profile: a named set of option values (e.g. the enablement
 * of each finding or metric of the group). Groups are identified by their name.
 */
public class AnalysisGroup {

	/** The name. */
	@JsonProperty("name")
	private final String name;

	/** The option values by option name. */
	@JsonProperty("options")
	private final Map<String, String> options = new LinkedHashMap<>();

	/** Constructor. */
	@JsonCreator
	public AnalysisGroup(@JsonProperty("name") String name) {
		this.name = name;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the value of the option, or null. */
	public String getOptionValue(String optionName) {
		return options.get(optionName);
	}

	/** Sets the value of the option. */
	public void setOptionValue(String optionName, String value) {
		// An existing value is replaced. A stored null reads back like a missing option.
		options.put(optionName, value);
	}

	/** Returns the names of the options that have a value. */
	@JsonIgnore
	public Set<String> getOptionNames() {
		// keySet is a live view, so removing a name here removes its option. It is left out of
		// JSON because the options field is already serialized.
		return options.keySet();
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		// Two groups with null names are equal, and instances of subclasses compare by name too.
		return other instanceof AnalysisGroup && Objects.equals(name, ((AnalysisGroup) other).name);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Hashes the name alone, which matches equals.
		return Objects.hashCode(name);
	}
}
