package com.melnevo.index.dashboard;

import com.fasterxml.jackson.annotation.JsonProperty;

/** A stored dashboard: its name and the JSON that describes its widgets. */
public class DashboardDescriptor {

	/** The name. */
	@JsonProperty("name")
	public String name;

	/** The JSON that describes the widgets; widgets name their projects in "project" fields. */
	@JsonProperty("descriptorJSON")
	public String descriptorJSON;
}
