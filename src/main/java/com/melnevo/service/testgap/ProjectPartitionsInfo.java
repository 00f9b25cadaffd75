package com.melnevo.service.testgap;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Wrapper for a project and it's partitions.
 *
 * @see com.melnevo.index.external.ExternalAnalysisPartitionIndex
 * @see GlobalTgaPartitionsService
 */
@ExportToTypeScript
public class ProjectPartitionsInfo {

	/** Project alias or project id if no alias is set. */
	@JsonProperty("project")
	public final String projectAliasOrId;

	/**
	 * List of partitions for the project.
	 */
	@JsonProperty("partitions")
	public final List<String> partitions;

	/** Creates wrapper for project and partitions. */
	public ProjectPartitionsInfo(String projectAliasOrId, List<String> partitions) {
		// The list is stored as given. The field names are exported to TypeScript and serialized
		// as "project" and "partitions", so renaming them changes the client contract.
		this.projectAliasOrId = projectAliasOrId;
		this.partitions = partitions;
	}

}
