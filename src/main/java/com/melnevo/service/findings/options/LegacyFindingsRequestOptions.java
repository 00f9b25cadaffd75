package com.melnevo.service.findings.options;

import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingsPaginationOptions;

import io.swagger.v3.oas.annotations.Parameter;

import javax.ws.rs.BeanParam;
import javax.ws.rs.QueryParam;

/**
 * Contains all possible user options which can be used to request findings.
 */
@SuppressWarnings("unused")
public class LegacyFindingsRequestOptions {

	/**
	 * If this parameter is set to 'true', the query is recursive and results for all elements in the sub-tree are
	 * returned.
	 */
	@QueryParam("recursive")
	@Parameter(description = "If this parameter is set to 'true', the query is recursive and results for all "
			+ "elements in the sub-tree are returned.")
	private boolean recursive;

	/** If this is true, the returned lines are adjusted to match the pretty version. */
	@QueryParam("pretty")
	@Parameter(description = "If this is true, the findings are adjusted to match a pretty printed version of "
			+ "the code. This may not be used together with recursive queries to directories.")
	private boolean pretty;

	/**
	 * {@link FindingsFilterSettings}
	 */
	@BeanParam
	private FindingsFilterSettings findingsFilterSettings;

	/** Options for sorting the resulting list. */
	@BeanParam
	private FindingSortOptions sortOptions;

	/** Options for configuring paging. */
	@BeanParam
	private FindingsPaginationOptions paginationOptions;

	/**
	 * Options for the response format.
	 */
	@BeanParam
	private LegacyFindingResponseFormatOptions responseFormat;

	/**
	 * {@link #recursive}
	 */
	public boolean isRecursive() {
		// False when the recursive parameter is absent, as it is a primitive boolean.
		return recursive;
	}

	/**
	 * {@link #pretty}
	 */
	public boolean isPretty() {
		// False when absent; its description forbids combining it with recursive directory
		// queries, which this class does not check.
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
		// Populated through @BeanParam from the sort-by and sort-order query parameters.
		return sortOptions;
	}

	/**
	 * {@link #paginationOptions}
	 */
	public FindingsPaginationOptions getPaginationOptions() {
		return paginationOptions;
	}

	/**
	 * {@link #responseFormat}
	 */
	public LegacyFindingResponseFormatOptions getResponseFormat() {
		// Also a @BeanParam, so with-count and format are read from this request's query string.
		return responseFormat;
	}
}
