/*
 * Holds, for one finding type of a configuration template, its enablement and the category and
 * group its findings are mapped to, and Jackson serializes these three fields under their own
 * names. A descriptor is always created visible and with no mapping. The mapping is filled in
 * later by setMappedCategoryAndGroup.
 */
package org.solmerio.engine.index.configuration.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import eu.cqse.check.framework.core.EFindingEnablement;

/** The item of a finding type in a configuration template: whether and how its findings are reported. */
public class FindingDescriptor extends ConfigurationItemBase {

	/** The enablement of the finding type (the default, or the profile's setting). */
	@JsonProperty("enablement")
	private EFindingEnablement enablement;

	/** The category the findings are mapped to. */
	@JsonProperty("mappedCategory")
	private String mappedCategory;

	/** The group the findings are mapped to. */
	@JsonProperty("mappedGroup")
	private String mappedGroup;

	/** Constructor. */
	public FindingDescriptor(String name, String description, EFindingEnablement enablement) {
		// Finding types are always visible. The mapped category and group stay null until
		// setMappedCategoryAndGroup is called.
		super(name, description, EConfigVisibility.VISIBLE);
		this.enablement = enablement;
	}

	/** Returns the enablement. */
	public EFindingEnablement getEnablement() {
		return enablement;
	}

	/** Sets the enablement. */
	public void setEnablement(EFindingEnablement enablement) {
		this.enablement = enablement;
	}

	/** Sets the category and group the findings are mapped to. */
	public void setMappedCategoryAndGroup(String category, String group) {
		this.mappedCategory = category;
		this.mappedGroup = group;
	}

	/** Returns the group the findings are mapped to. */
	public String getMappedGroup() {
		return mappedGroup;
	}
}
