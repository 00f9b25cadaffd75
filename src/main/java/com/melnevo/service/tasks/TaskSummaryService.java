/*
 * Counts the project's tasks per status for a GET endpoint, limited by the caller's non-status
 * filters and by a creation-time window. The "t" timestamp is the window's upper bound, or
 * Long.MAX_VALUE when the head is read, and the baseline is its lower bound. A baseline later than
 * the upper bound is rejected as a bad request. Open tasks are counted whatever their creation
 * time, while tasks with any other status are counted only if they were created inside the window.
 */
package com.melnevo.service.tasks;

import com.melnevo.index.task.TaskIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.BeanParam;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.ETaskStatus;
import org.solmerio.engine.service.shared.data.Task;

/**
 * Counts tasks matching the given optional query that are either open or have
 * been created in the given time range and groups them by task state
 */
@Path("api/projects/{project}/tasks/summary")
public class TaskSummaryService extends ApiBase {
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get task summary", description = "Retrieves the counts of tasks in each possible task state.", tags = "Tasks", responses = {
			@ApiResponse(responseCode = "400", description = "Provided timestamp must be greater than the baseline timestamp.") })
	/** See service description on class level. */
	public Map<ETaskStatus, Integer> getTaskSummary(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@DefaultValue("1") @Parameter(description = "The baseline from which tasks that don't have a task status of open are counted.") @QueryParam("baseline") UnresolvedCommitDescriptor baseline,
			@BeanParam TaskServiceQueryOptions taskQueryParameters) throws StorageException {

		HistoryAccessOption historyOption = determineHistoryOption(commit);
		long timestamp = historyOption.getTimestamp();
		// Reading the head has no time bound, so Long.MAX_VALUE lets every creation time pass the
		// upper check.
		if (historyOption.isReadHead()) {
			timestamp = Long.MAX_VALUE;
		}

		// Equal timestamps pass this check, and the window then covers a single instant.
		if (baseline.getTimestamp() > timestamp) {
			throw new BadRequestException("Timestamp must be greater than baseline timestamp.");
		}

		return createTaskSummary(baseline.getTimestamp(), timestamp, taskQueryParameters);
	}

	/**
	 * Creates a map containing, for each task state how many tasks are in each
	 * state.
	 */
	private Map<ETaskStatus, Integer> createTaskSummary(long baselineTimestamp, long maxCreatedTimestamp,
			TaskServiceQueryOptions taskQueryParameters) throws StorageException {

		Map<ETaskStatus, Integer> result = new HashMap<>();
		TaskIndex taskIndex = openProjectIndex(TaskIndex.class, null);
		// Every status is put in with zero first, so each status appears in the response and
		// result.get below never returns null for unboxing.
		for (ETaskStatus status : ETaskStatus.values()) {
			result.put(status, 0);
		}
		List<Task> tasks = taskIndex.getAllEntries().extractSecondList();

		// Statuses are grouped by the loop below rather than filtered out, so this step uses the
		// non-status variant of the filter utility.
		tasks = TaskServiceFilterUtils.applyNonStatusFilters(taskQueryParameters, tasks);

		for (Task task : tasks) {
			ETaskStatus status = task.getStatus();
			// Example: with baseline 1000 and upper bound 5000, a closed task created at 6000 is
			// skipped, while an open task created at 6000 is still counted.
			if (status != ETaskStatus.OPEN && !wasCreatedBetween(task, baselineTimestamp, maxCreatedTimestamp)) {
				continue;
			}

			result.put(status, 1 + result.get(status));
		}

		return result;
	}

	/**
	 * Both bounds are inclusive, so a task created exactly at the baseline or at the upper bound
	 * counts.
	 */
	private static boolean wasCreatedBetween(Task task, long startTimestamp, long endTimestamp) {
		long createdTimestamp = task.getCreated();
		return startTimestamp <= createdTimestamp && createdTimestamp <= endTimestamp;
	}
}
