/*
 * Provides static helpers for the task service. retrieveTask turns an id string into a task or an
 * HTTP error. The filter methods narrow a task list by the query options, and applyFiltersAndSort
 * applies the non-status filters, then the status filter, then the chosen sort. A null or empty
 * filter lets every task through.
 */
package com.melnevo.service.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.NotFoundException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.ESortOrder;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.lib.commons.collections.CollectionUtils;

import com.melnevo.index.task.TaskIndex;

/** Looks up tasks and applies the filters and sort order of {@link TaskServiceQueryOptions}. */
public class TaskServiceFilterUtils {

	/** Returns the task with the id; a non-numeric id is a bad request, an unknown one not found. */
	public static Task retrieveTask(TaskIndex taskIndex, String taskId) throws StorageException {
		int id;
		try {
			// A string that isn't an int, such as "abc" or a number beyond int range, becomes a
			// JAX-RS 400 instead of a NumberFormatException.
			id = Integer.parseInt(taskId);
		} catch (NumberFormatException e) {
			throw new BadRequestException("Invalid task id: " + taskId);
		}
		Task task = taskIndex.getTask(id);
		if (task == null) {
			// An id that parses but isn't in the index, such as "42", becomes a 404.
			throw new NotFoundException("Task with id " + taskId + " could not be found.");
		}
		return task;
	}

	/** Returns the tasks that pass the id, tag, assignee and author filters (each ignored if empty). */
	public static List<Task> applyNonStatusFilters(TaskServiceQueryOptions options, List<Task> tasks) {
		// Tags pass if the task has any requested tag, while the other filters need the value
		// itself listed. Example: the tag filter {a, b} keeps a task tagged b and c.
		return CollectionUtils.filter(tasks, task -> matches(options.getIds(), task.getId())
				&& (isEmpty(options.getTags()) || task.getTags().stream().anyMatch(options.getTags()::contains))
				&& matches(options.getAssignees(), task.getAssignee())
				&& matches(options.getAuthors(), task.getAuthor()));
	}

	/** Returns the tasks that pass all filters, sorted as the options ask. */
	public static List<Task> applyFiltersAndSort(TaskServiceQueryOptions options, List<Task> tasks) {
		// The filtered tasks are copied into a new ArrayList, so the sort below works on a list
		// owned by this method.
		List<Task> result = new ArrayList<>(CollectionUtils.filter(applyNonStatusFilters(options, tasks),
				task -> matches(options.getStatuses(), task.getStatus())));
		Comparator<Task> comparator = options.getSortBy().getComparator();
		// Descending reverses the whole comparator, so ties also fall from the highest id down.
		if (options.getSortOrder() == ESortOrder.DESCENDING) {
			comparator = comparator.reversed();
		}
		result.sort(comparator);
		return result;
	}

	/** Returns whether the filter is empty or holds the value. */
	private static <T> boolean matches(Collection<T> filter, T value) {
		// An empty or null filter passes every value, including a null assignee or author.
		return isEmpty(filter) || filter.contains(value);
	}

	/** Returns whether the collection is null or empty. */
	private static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}
}
