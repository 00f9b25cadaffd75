package com.melnevo.service.findings.options;

import io.swagger.v3.oas.annotations.Parameter;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.service.shared.ESortOrder;

/** Allows clients to sort a result list of findings. */
@SuppressWarnings("unused")
public class FindingSortOptions {

	/**
	 * parameter name for {@link FindingSortOptions#sortBy}.
	 */
	public static final String SORT_BY_PARAMETER_NAME = "sort-by";

	/**
	 * parameter name for {@link FindingSortOptions#sortOrder}.
	 */
	public static final String SORT_ORDER_PARAMETER_NAME = "sort-order";

	/** In what property the result should be sorted. */
	@QueryParam(SORT_BY_PARAMETER_NAME)
	@Parameter(description = "The finding property by which the result is sorted. If none is given the result is not sorted. One of group, location, message, or a finding property, or random")
	private String sortBy;

	/** The sort order. */
	@QueryParam(SORT_ORDER_PARAMETER_NAME)
	@Parameter(description = "The sort order")
	@DefaultValue("ASCENDING")
	private ESortOrder sortOrder;

	/** {@link FindingSortOptions#sortBy}. */
	public String getSortBy() {
		// Null when the sort-by parameter is absent; the parameter description says the result
		// then stays unsorted.
		return sortBy;
	}

	/** {@link FindingSortOptions#sortOrder}. */
	public ESortOrder getSortOrder() {
		// Absent sort-order yields ASCENDING through @DefaultValue rather than null.
		return sortOrder;
	}
}
