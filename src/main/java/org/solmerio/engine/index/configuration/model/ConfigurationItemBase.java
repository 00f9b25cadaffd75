/*
 * Holds the immutable name, description and visibility of a template item, which Jackson writes
 * out as JSON properties. Subclasses such as the FindingDescriptor passed to
 * AnalysisGroupDescriptor.addCheck set these values through the protected constructor.
 */
package org.solmerio.engine.index.configuration.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/** An item of a configuration template that a profile can set, e.g. the enablement of a finding. */
public abstract class ConfigurationItemBase {

	/** The name. */
	@JsonProperty("name")
	private final String name;

	/** The description. */
	@JsonProperty("description")
	private final String description;

	/** Where the item is shown. */
	@JsonProperty("visibility")
	private final EConfigVisibility visibility;

	/** Constructor. */
	protected ConfigurationItemBase(String name, String description, EConfigVisibility visibility) {
		// Nothing is validated, so null values are kept as given and are never changed afterwards.
		this.name = name;
		this.description = description;
		this.visibility = visibility;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the description. */
	public String getDescription() {
		return description;
	}

	/** Returns where the item is shown. */
	public EConfigVisibility getVisibility() {
		return visibility;
	}
}
