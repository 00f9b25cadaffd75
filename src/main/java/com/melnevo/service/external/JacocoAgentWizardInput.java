package com.melnevo.service.external;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Exported to TypeScript for the wizard UI. The JSON property names are what that client reads, so
 * they must stay stable when fields are renamed.
 */
@ExportToTypeScript
public class JacocoAgentWizardInput {

	/** Packages included by default when configuring the JaCoCo Agent. */
	@JsonProperty("includedPackages")
	public final List<String> includedPackages;

	/** Users who have permission to perform coverage uploads. */
	@JsonProperty("users")
	public final List<String> users;

	/** Indicates whether a Melnevo base URL is configured. */
	@JsonProperty("isBaseUrlConfigured")
	public final boolean isBaseUrlConfigured;

	/** Constructor. */
	public JacocoAgentWizardInput(List<String> includedPackages, List<String> users, boolean isBaseUrlConfigured) {
		this.includedPackages = includedPackages;
		this.users = users;
		this.isBaseUrlConfigured = isBaseUrlConfigured;
	}

}
