package com.melnevo.service.findings.options;

import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingsPaginationOptions;

import io.swagger.v3.oas.annotations.Parameter;

import javax.ws.rs.BeanParam;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.QueryParam;

import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Contains all possible user options which can be used to request findings. */
@SuppressWarnings("unused")
public class FindingsRequestOptions {

	/** The uniform path (file or container) for which findings should be retrieved. */
	@QueryParam("uniform-path")
	@Parameter(description = "The uniform path for which findings should be retrieved. "
			+ "This can be either a concrete file or a container. In the latter case the recursive parameter "
			+ "can be used to specify whether sub-trees should be considered.")
	@DefaultValue("")
	private UniformPath uniformPath;

	/** If this is true, results for all elements in the sub-tree are returned. */
	@QueryParam("recursive")
	@Parameter(description = "If this parameter is set to 'true', the query is recursive and results for all "
			+ "elements in the sub-tree are returned.")
	private boolean recursive;

	/** If this is true, the returned lines are adjusted to match the pretty version. */
	@QueryParam("pretty")
	@Parameter(description = "If this is true, the findings are adjusted to match a pretty printed version of "
			+ "the code. This may not be used together with recursive queries to directories.")
	private boolean pretty;

	/** {@link FindingsFilterSettings} */
	@BeanParam
	private FindingsFilterSettings findingsFilterSettings;

	/** Options for sorting the resulting list. */
	@BeanParam
	private FindingSortOptions sortOptions;

	/** Options for configuring paging. */
	@BeanParam
	private FindingsPaginationOptions paginationOptions;

	/**
	 * {@link #uniformPath}
	 */
	public UniformPath getUniformPath() {
		// An absent uniform-path parameter is converted from the empty string via @DefaultValue,
		// not left null.
		return uniformPath;
	}

	/**
	 * {@link #recursive}
	 */
	public boolean isRecursive() {
		// A primitive boolean, so an absent recursive parameter yields false.
		return recursive;
	}

	/**
	 * {@link #pretty}
	 */
	public boolean isPretty() {
		// The description forbids combining pretty with recursive directory queries; nothing in
		// this class checks that combination.
		return pretty;
	}

	/**
	 * {@link #findingsFilterSettings}
	 */
	public FindingsFilterSettings getFindingsFilterSettings() {
		return findingsFilterSettings;
	}

	/**
	 * {@link #sortOptions}
	 */
	public FindingSortOptions getSortOptions() {
		// Populated through @BeanParam, so sort-by and sort-order come from this request.
		return sortOptions;
	}
	
	/**
	 * {@link #paginationOptions}
	 */
	public FindingsPaginationOptions getPaginationOptions() {
		// Paging parameters are read through @BeanParam from the same request.
		return paginationOptions;
	}
}
