/*
 * Builds the set of users to notify about a task comment and writes one log line per recipient.
 */
package com.melnevo.index.task;

import java.util.LinkedHashSet;
import java.util.Set;

import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.shared.data.Task;

/** Tells the users of a task about changes. No mail server is part of this program, so notices go to the log. */
public class TaskNotificationUtils {

	/** Notifies the author and the assignee of the task of a new comment, except the user who wrote it. */
	public static void sendCommentNotification(Task task, String comment, ISolmeRioServiceInfo serviceInfo) {
		// A LinkedHashSet keeps the author first and drops the assignee when the assignee is also
		// the author.
		Set<String> recipients = new LinkedHashSet<>();
		recipients.add(task.getAuthor());
		if (task.getAssignee() != null) {
			recipients.add(task.getAssignee());
		}
		// The user who made the update gets no notice, even if that user is the author or the
		// assignee.
		recipients.remove(task.getUpdatedBy());
		for (String recipient : recipients) {
			serviceInfo.getLogger().info("Notice to " + recipient + ": new comment on task " + task.getId() + " ("
					+ task.getSubject() + ") by " + task.getUpdatedBy() + ": " + comment);
		}
	}
}
