/*
 * Serves a GET endpoint that finds the tasks directly before and after a given task in the
 * project's task list, after the caller's filters and sort order are applied. The request loads
 * every task from the task index and resolves the requested task through TaskServiceFilterUtils.
 * It then filters and sorts the full list with the same query options and scans the result for the
 * task's numeric id. The neighbours are returned as string ids, and either one may be null.
 */
package com.melnevo.service.tasks;

import com.melnevo.index.task.TaskIndex;
import com.melnevo.service.dto.PreviousNextSiblings;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.List;

import javax.ws.rs.BeanParam;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.Task;

/**
 * Retrieves the task siblings of the task specified by the given id using the
 * given task search parameters. Searches for the next and the previous task in
 * the tasks resulting from the given task search parameters and supplies them
 * in the resulting JSON
 */
@Path("api/projects/{project}/tasks/{task}/siblings")
public class TaskSiblingsService extends ApiBase {
	@GET
	@Operation(summary = "Get task siblings", description = "Retrieves the task siblings (previous and next tasks) for the task specified by ID, allowing user filters.", tags = "Tasks", responses = {
			@ApiResponse(responseCode = "404", description = "Task with provided ID could not be found.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	/** See service description on class level. */
	public PreviousNextSiblings getTaskPreviousNext(@BeanParam TaskServiceQueryOptions parameters,
			@Parameter(description = "ID of the task to retrieve the sibling tasks for.") @PathParam("task") String taskId)
			throws StorageException {
		TaskIndex taskIndex = openProjectIndex(TaskIndex.class, null);

		// The path string is resolved to a task here so that the scan below can compare numeric
		// ids instead of strings.
		Task task = TaskServiceFilterUtils.retrieveTask(taskIndex, taskId);

		List<Task> tasks = taskIndex.getAllEntries().extractSecondList();
		// The requested task may itself be removed by the filters; the scan below still returns a
		// result in that case.
		tasks = TaskServiceFilterUtils.applyFiltersAndSort(parameters, tasks);
		return searchSiblingTasks(tasks, task.getId());
	}

	/**
	 * Walks the list until it reaches taskId, keeping the last task it passed as previous.
	 * Example: ids [3, 7, 9] and taskId 7 stop at idx 1, giving previous 3 and next 9. If the id
	 * is absent, the loop runs to the end, so previous is the last task and next stays null. An
	 * empty list leaves both null.
	 */
	private static PreviousNextSiblings searchSiblingTasks(List<Task> tasks, int taskId) {
		Task previous = null;
		Task next = null;
		int idx = -1;

		while (idx + 1 < tasks.size()) {
			idx++;
			Task current = tasks.get(idx);
			if (current.getId() == taskId) {
				break;
			}
			previous = current;
		}

		if (idx + 1 < tasks.size()) {
			next = tasks.get(idx + 1);
		}

		// Two nulls remain when the list is empty or holds only the requested task.
		PreviousNextSiblings neighboringTasks = new PreviousNextSiblings(null, null);
		if (previous != null && next != null) {
			neighboringTasks = new PreviousNextSiblings(Integer.toString(previous.getId()),
					Integer.toString(next.getId()));
		} else if (previous != null) {
			neighboringTasks = new PreviousNextSiblings(Integer.toString(previous.getId()), null);
		} else if (next != null) {
			neighboringTasks = new PreviousNextSiblings(null, Integer.toString(next.getId()));
		}

		return neighboringTasks;
	}
}
