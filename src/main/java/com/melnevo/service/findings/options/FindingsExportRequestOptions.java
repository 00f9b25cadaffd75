package com.melnevo.service.findings.options;

import com.melnevo.index.findings.calculation.EFindingsExportFormat;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;

import io.swagger.v3.oas.annotations.Parameter;

import javax.ws.rs.BeanParam;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Contains all possible user options which can be used to request findings.
 */
@SuppressWarnings("unused")
public class FindingsExportRequestOptions {

	/** The uniform path (file or container) for which findings should be retrieved. */
	@QueryParam("uniform-path")
	@Parameter(description = "The uniform path for which findings should be retrieved. "
			+ "This can be either a concrete file or a container. In the latter case the recursive parameter "
			+ "can be used to specify whether sub-trees should be considered.")
	@DefaultValue("")
	private UniformPath uniformPath;

	/** The export format for the finding list. */
	@PathParam("format")
	@Parameter(description = "The export format used.")
	private EFindingsExportFormat exportFormat;

	/** {@link FindingsFilterSettings} */
	@BeanParam
	private FindingsFilterSettings findingsFilterSettings;

	/** Options for sorting the resulting list. */
	@BeanParam
	private FindingSortOptions sortOptions;

	/**
	 * {@link #uniformPath}
	 */
	public UniformPath getUniformPath() {
		// With @DefaultValue(""), an absent uniform-path parameter is converted from the empty
		// string instead of being left null.
		return uniformPath;
	}

	/**
	 * {@link #exportFormat}
	 */
	public EFindingsExportFormat getExportFormat() {
		// Taken from the "format" path segment, unlike the legacy options, which read it from a
		// query parameter.
		return exportFormat;
	}

	/**
	 * {@link #findingsFilterSettings}
	 */
	public FindingsFilterSettings getFindingsFilterSettings() {
		// Filled by JAX-RS through @BeanParam from the same request's parameters.
		return findingsFilterSettings;
	}

	/**
	 * {@link #sortOptions}
	 */
	public FindingSortOptions getSortOptions() {
		// Also a @BeanParam, so sort-by and sort-order are read from this request's query string.
		return sortOptions;
	}
}
