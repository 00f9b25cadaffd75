/*
 * Stores each task under its id in decimal text form, through ValueIndexBase.
 */
package com.melnevo.index.task;

import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.Task;

/** The tasks of a project by id. */
public class TaskIndex extends ValueIndexBase<Task> implements IProjectIndex {

	/** Constructor. */
	public TaskIndex() {
		super(Task.class);
	}

	/** Returns all tasks, ordered by id. */
	public List<Task> getAllTasks() throws StorageException {
		List<Task> tasks = getAllEntries().extractSecondList();
		// Sorting by the numeric id matters because ordering by the text keys would put 10 before
		// 2. Integer.compare avoids the overflow that subtracting ids could cause.
		tasks.sort((first, second) -> Integer.compare(first.getId(), second.getId()));
		return tasks;
	}

	/** Returns the task with the id, or null. */
	public Task getTask(int id) throws StorageException {
		// The int id becomes the same decimal key that setTask writes under.
		return getValue(String.valueOf(id));
	}

	/** Stores the task under its id. */
	public void setTask(int id, Task task) throws StorageException {
		setValue(String.valueOf(id), task);
	}
}
