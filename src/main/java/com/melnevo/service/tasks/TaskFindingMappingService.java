/*
 * Answers, for each finding ID in a comma-separated request body, which tasks reference that
 * finding, grouped by task status. The process method parses the body and a status filter from the
 * task-status parameter, loads all tasks of the project once, and then scans that whole list for
 * every finding ID. It returns one map per ID, in the same order as the IDs appear in the body.
 */
package com.melnevo.service.tasks;

import com.melnevo.index.task.TaskIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.ETaskStatus;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Allows to retrieve the mapping between findings and tasks.
 */
@ASolmeRioService(id = "task-finding-mapping", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Allows to retrieve the mapping between findings and tasks.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "List<Map<ETaskStatus, Integer[]>>", description = "Returns the IDs of all tasks containing the given findings.")
public class TaskFindingMappingService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		TaskIndex index = openProjectIndex(TaskIndex.class, null);

		String content = parseObjectFromHttpWithNullCheck(query, String.class);
		// IDs are split on commas only, without trimming, so "a, b" yields "a" and " b"; trailing
		// empty entries are dropped by String.split.
		String[] findingIds = content.split(",");

		Set<ETaskStatus> taskStatuses = parseEnumList(ETaskStatus.class, "task-status",
				"Task status value", true, query);

		// One entry is added per parsed ID, so the result lines up index by index with findingIds.
		List<Map<ETaskStatus, Integer[]>> result = new ArrayList<>(findingIds.length);
		List<Task> allTasks = index.getAllTasks();
		for (String findingId : findingIds) {
			result.add(getTasksForFinding(findingId, taskStatuses, allTasks));
		}
		return serializeObjectToHttp(result, query);
	}

	/**
	 * Finds all tasks for finding
	 *
	 * @param findingId
	 *            Id of the finding
	 * @param taskStatuses
	 *            set of statuses of tasks for which a finding should be returned
	 * @param allTasks
	 *            all available tasks
	 * @return a map between {@link ETaskStatus} and IDs of all tasks for which a finding is present
	 */
	private static Map<ETaskStatus, Integer[]> getTasksForFinding(String findingId, Set<ETaskStatus> taskStatuses,
			List<Task> allTasks) {
		ListMap<ETaskStatus, Integer> resultingTasks = new ListMap<>();
		// A task matches when its finding IDs contain the exact ID and either no statuses were
		// requested or its status is among them; matches are collected only through the side
		// effect on resultingTasks. For example, tasks 3 and 7 both containing the finding, with
		// statuses S1 and S2, give S1 mapped to [3] and S2 mapped to [7].
		CollectionUtils.filterAndMap(allTasks,
				task -> task.getFindingIds().contains(findingId) && (taskStatuses.isEmpty()
						|| taskStatuses.contains(task.getStatus())),
				task -> resultingTasks.add(task.getStatus(), task.getId()));
		// Statuses without any matching task are absent, so a finding referenced by no task yields
		// an empty map.
		return resultingTasks.collectionsToArrays(Integer.class);
	}

}
