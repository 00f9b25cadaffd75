package com.melnevo.service.metrics.treemap;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.awt.Color;
import java.util.Set;
import java.util.TreeSet;

import javax.ws.rs.BeanParam;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.TreemapDimensionQueryOptions;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * The JAX-RS and OpenAPI annotations sit here, on the interface, and apply to the implementing
 * service method.
 */
public interface IFindingsTreeMapServiceApi {

	/**
	 * Creates a treemap based on the number of findings. The intensity of the colors determine the finding frequency
	 * in the corresponding file.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
			summary = "Get findings treemap",
			description = "Produces a treemap of finding frequencies. The intensity of the rectangle colors determine " +
					"the finding frequency in the corresponding file.",
			tags = {"Findings"},
			responses = @ApiResponse(
					responseCode = "400",
					description = "One of the filter options is invalid."))
	FindingsTreemapWrapper getTreemap(
			@QueryParam("uniform-path") @DefaultValue("") UniformPath uniformPath,
			@BeanParam TreemapDimensionQueryOptions dimensions,
			@QueryParam("color") @DefaultValue("blue") @Parameter(description = "Optional: The main color for the " +
					"treemap.") Color mainColor,
			@BeanParam FindingsFilterSettings findingsFilterSettings)
			throws ServiceException, StorageException;

	/**
	 * There are no setters because the service in this package assigns the protected fields
	 * directly. The annotated fields are serialized under their property names. The path set stays
	 * sorted and holds each path once.
	 */
	@ExportToTypeScript
	class FindingsTreemapWrapper {
		/** The paths that were affected by the chosen list of findings. */
		@JsonProperty("affectedUniformPaths")
		protected final Set<String> affectedUniformPaths = new TreeSet<>();
		/**
		 * The treemap with the findings.
		 */
		@JsonProperty("treemap")
		protected TreeMapNode treemap;
		/**
		 * The summed area of all leaf nodes that are actually colored (i.e. not white).
		 */
		@JsonProperty("coloredAreaSize")
		protected double coloredAreaSize;
		/**
		 * The overall number of findings found for the overall treemap.
		 */
		@JsonProperty("overallFindings")
		protected int overallFindings;
	}
}
