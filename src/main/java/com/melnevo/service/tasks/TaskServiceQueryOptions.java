package com.melnevo.service.tasks;

import io.swagger.v3.oas.annotations.Parameter;

import java.util.List;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.service.shared.ESortOrder;
import org.solmerio.engine.service.shared.data.ETaskStatus;

/**
 * Query parameters defining a task search.
 */
public class TaskServiceQueryOptions {

	private static final String IDS_PARAMETER_NAME = "ids";
	protected static final String ASSIGNEE_PARAMETER_NAME = "assignee";
	/**
	 * Protected for the same reason as the assignee key. It must match the key clients send for
	 * the author filter.
	 */
	protected static final String AUTHOR_PARAMETER_NAME = "author";

	/** Field used for sorting. */
	@QueryParam("sort-by")
	@DefaultValue("ID")
	@Parameter(description = "Specifies the field to sort tasks by.")
	private ETaskSortProperty sortBy;

	/** Tasks with any of these ids are requested. May be empty. */
	@QueryParam(IDS_PARAMETER_NAME)
	@Parameter(description = "Task IDs filter")
	private List<Integer> ids;

	/**
	 * Tasks with any of these states are requested. If this is empty, tasks with
	 * any state are requested.
	 */
	@QueryParam("status")
	@Parameter(description = "Task status filter")
	private List<ETaskStatus> statuses;

	/**
	 * Requested tasks must have any of these tags. If this is empty, no tag filter
	 * is applied.
	 */
	@QueryParam("tag")
	@Parameter(description = "Task tag filter")
	private List<String> tags;

	/**
	 * Requested tasks must have any of these assignees. If this is empty, no
	 * assignee filter is applied.
	 */
	@QueryParam(ASSIGNEE_PARAMETER_NAME)
	@Parameter(description = "Task assignee filter")
	private List<String> assignees;

	/**
	 * Requested tasks must have any of these authors. If this is empty, no author
	 * filter is applied.
	 */
	@QueryParam(AUTHOR_PARAMETER_NAME)
	@Parameter(description = "Task author filter")
	private List<String> authors;

	/** Order of sorting. */
	@QueryParam("sort-order")
	@DefaultValue("ASCENDING")
	@Parameter(description = "Specifies the sort order of requested tasks. One of ascending or descending")
	private ESortOrder sortOrder;

	/**
	 * Maximum number of requested tasks. Zero indicates that all results should be
	 * returned.
	 */
	@QueryParam("max")
	@Parameter(description = "Limits the number of tasks returned to the given number. 0 means that all results should be returned.")
	private int maxResultCount;

	/**
	 * The tasks returned will start from this index (0 based).
	 */
	@QueryParam("start")
	@Parameter(description = "Specifies start index of requested tasks.The tasks returned will start from this index (0 based).")
	private int startIndex;

	/** Whether we requests details, like findings or discussion history. */
	@QueryParam("details")
	@DefaultValue("false")
	@Parameter(description = "Defines whether details (list of findings, discussion history) are retrieved. This can be used to reduce the amount of data transferred when retrieving all tasks.)")
	private boolean details;

	/** Field used for sorting. */
	public ETaskSortProperty getSortBy() {
		// @DefaultValue("ID") means a request without sort-by still yields ID, so injected
		// instances never hold null here.
		return sortBy;
	}

	/** Tasks with any of these ids are requested. May be empty. */
	public List<Integer> getIds() {
		// JAX-RS injects an empty list when the parameter is absent. An instance not built by
		// JAX-RS leaves this null.
		return ids;
	}

	/**
	 * Tasks with any of these states are requested. If this is empty, tasks with
	 * any state are requested.
	 */
	public List<ETaskStatus> getStatuses() {
		return statuses;
	}

	/**
	 * Requested tasks must have any of these tags. If this is empty, no tag filter
	 * is applied.
	 */
	public List<String> getTags() {
		return tags;
	}

	/**
	 * Requested tasks must have any of these assignees. If this is empty, no
	 * assignee filter is applied.
	 */
	public List<String> getAssignees() {
		return assignees;
	}

	/**
	 * Requested tasks must have any of these authors. If this is empty, no author
	 * filter is applied.
	 */
	public List<String> getAuthors() {
		return authors;
	}

	/** Order of sorting. */
	public ESortOrder getSortOrder() {
		return sortOrder;
	}

	/**
	 * Maximum number of requested tasks. Zero indicates that all results should be
	 * returned.
	 */
	public int getMaxResultCount() {
		// The int has no @DefaultValue, so an absent "max" becomes 0, which means no limit.
		return maxResultCount;
	}

	/**
	 * The tasks returned will start from this index (0 based).
	 */
	public int getStartIndex() {
		// An absent "start" becomes 0, the first task. Negative values are not rejected in this
		// class.
		return startIndex;
	}

	/** Whether we requests details, like findings or discussion history. */
	public boolean isDetailsRequested() {
		// Defaults to false, so findings and discussion history are only sent when explicitly
		// asked for.
		return details;
	}
}
