/*
 * Holds a dashboard template as a JSON-mapped value whose key in the template index is derived
 * from its owner and name; unknown JSON properties are ignored when reading.
 */
package com.melnevo.index.dashboard.templates;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A dashboard template: a dashboard whose widgets name the placeholders &lt;PROJECT&gt;, &lt;PROJECT_NAME&gt; and
 * &lt;PATH&gt; instead of a project and path.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DashboardTemplateDescriptor {

	/** The name, unique per owner. */
	@JsonProperty("name")
	public String name;

	/** The user name of the owner; the template is stored as "owner/name". */
	@JsonProperty("owner")
	public String owner;

	/** A description. */
	@JsonProperty("description")
	public String description;

	/** The JSON that describes the widgets, with placeholders. */
	@JsonProperty("descriptorJSON")
	public String descriptorJSON;

	/** Returns the name the template is stored under: owner and name, separated by a slash. */
	@JsonIgnore
	public String getQualifiedName() {
		// Owner "admin" and name "weekly" give "admin/weekly". A null owner or name appears as the
		// text "null", and @JsonIgnore keeps this derived value out of the JSON.
		return owner + "/" + name;
	}
}
