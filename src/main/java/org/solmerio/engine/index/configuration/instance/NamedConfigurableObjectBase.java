/*
 * Gives configuration objects a name and a description, which Jackson reads and writes through the
 * annotated fields. MetricThresholdConfiguration relies on the name to detect cyclic base chains
 * and to name its evaluated copy.
 */
package org.solmerio.engine.index.configuration.instance;

import com.fasterxml.jackson.annotation.JsonProperty;

/** Base class of the configuration objects that are stored and edited by name. */
public abstract class NamedConfigurableObjectBase {

	/** The name. */
	@JsonProperty("name")
	private String name;

	/** The description. */
	@JsonProperty("description")
	private String description;

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Sets the name. */
	public void setName(String name) {
		// Nothing is validated here, so a null or empty name is accepted.
		this.name = name;
	}

	/** Returns the description. */
	public String getDescription() {
		return description;
	}

	/** Sets the description. */
	public void setDescription(String description) {
		this.description = description;
	}
}
