/*
 * Holds the paging and sorting query parameters of issue requests; the JAX-RS runtime injects
 * them, and applyIssueFilters reads them through the getters.
 */
package com.melnevo.service.issues;

import io.swagger.v3.oas.annotations.Parameter;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.service.shared.ESortOrder;

/**
 * Use Specified Query options in Issue Service
 */
public class IssueServiceQueryOptions {
	private static final String START_INDEX_PARAMETER = "start";

	private static final String MAX_RESULTS_PARAMETER = "max";
	private static final String MAX_RESULTS_DEFAULT = "100";

	private static final String SORT_FIELD_PARAMETER = "sortBy";
	private static final String SORT_ORDER_PARAMETER = "sortOrder";

	/**
	 * With no start parameter the int field gets the JAX-RS default of 0, so paging begins at the
	 * first issue.
	 */
	@Parameter(description = "Index of the start issue")
	@QueryParam(START_INDEX_PARAMETER)
	private int startIndex;

	/**
	 * Defaults to 100; a negative value makes applyIssueFilters return every issue from the start
	 * index on.
	 */
	@Parameter(description = "Maximum count of issues to return")
	@QueryParam(MAX_RESULTS_PARAMETER)
	@DefaultValue(MAX_RESULTS_DEFAULT)
	private int maxResults;

	/**
	 * Has no default, so a missing sortBy leaves this null and the issues unsorted.
	 */
	@Parameter(description = "Name of the field to sort issues by")
	@QueryParam(SORT_FIELD_PARAMETER)
	private EIssueSortFields sortBy;

	@Parameter(description = "The sort order for issues")
	@QueryParam(SORT_ORDER_PARAMETER)
	@DefaultValue("ascending")
	private ESortOrder sortOrder;

	public IssueServiceQueryOptions() {
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getMaxResults() {
		return maxResults;
	}

	public EIssueSortFields getSortBy() {
		return sortBy;
	}

	public ESortOrder getSortOrder() {
		return sortOrder;
	}
}
