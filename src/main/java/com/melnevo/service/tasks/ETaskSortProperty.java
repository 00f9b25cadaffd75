/*
 * Gives each sortable task property its comparator. Subject, author, assignee, creation and update
 * time place null values first, while id and status compare directly. getComparator adds an id
 * tie-break so equal values still sort in a fixed order.
 */
package com.melnevo.service.tasks;

import java.util.Comparator;

import org.solmerio.engine.service.shared.data.Task;

/** The properties tasks can be sorted by. */
public enum ETaskSortProperty {

	/** By id. */
	ID(Comparator.comparingInt(Task::getId)),

	/** By subject. */
	SUBJECT(Comparator.comparing(Task::getSubject, Comparator.nullsFirst(Comparator.naturalOrder()))),

	/** By author. */
	AUTHOR(Comparator.comparing(Task::getAuthor, Comparator.nullsFirst(Comparator.naturalOrder()))),

	/** By assignee. */
	ASSIGNEE(Comparator.comparing(Task::getAssignee, Comparator.nullsFirst(Comparator.naturalOrder()))),

	/** By status. */
	STATUS(Comparator.comparing(Task::getStatus)),

	/** By creation time. */
	CREATED(Comparator.comparing(Task::getCreated, Comparator.nullsFirst(Comparator.naturalOrder()))),

	/** By time of the last change. */
	UPDATED(Comparator.comparing(Task::getUpdated, Comparator.nullsFirst(Comparator.naturalOrder())));

	/** The comparator. */
	private final Comparator<Task> comparator;

	/** Constructor. */
	ETaskSortProperty(Comparator<Task> comparator) {
		this.comparator = comparator;
	}

	/** Returns the comparator, ties broken by id. */
	public Comparator<Task> getComparator() {
		// Example: two tasks with the same subject and ids 3 and 7 sort 3 before 7. The tie-break
		// belongs to the returned comparator, so reversing it reverses the tie order too.
		return comparator.thenComparingInt(Task::getId);
	}
}
