/*
 * Adds a comment from the calling user to a stored task and returns the new comment. The task is
 * loaded from the project's task index, the comment is appended with the current time, the
 * modified task is written back under its id, and only then is a comment notification sent. The
 * hidden legacy endpoint obtains this resource from its resource context and calls the same
 * method.
 */
package com.melnevo.service.tasks;

import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.task.TaskNotificationUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Allows users to comment on tasks.
 */
@Path("api/projects/{project}/tasks/{task}/comments")
public class TaskCommentService extends ApiBase {

	/**
	 * Add a comment to a task.
	 *
	 * @param taskId
	 *            id of the task, to which the comment is related.
	 * @param comment
	 *            the comment.
	 * @return comment object (non-null)
	 */
	@POST
	@Operation(summary = "Add comment to task", description = "Adds a comment to the task specified by ID.", tags = {
			"Tasks" },
			responses = {
					@ApiResponse(responseCode = "404", description = "Task with provided ID could not be found."),
					@ApiResponse(responseCode = "400", description = "Empty comment content provided.")
			})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public Task.Comment addCommentToTask(
			@Parameter(description = "ID of the task to add comment to") @PathParam("task") String taskId,
			@RequestBody(required = true) String comment) throws StorageException {

		TaskIndex taskIndex = openProjectIndex(TaskIndex.class, null);
		Task task = TaskServiceFilterUtils.retrieveTask(taskIndex, taskId);

		// The comment is attributed to the authenticated user's username and stamped with the
		// current time.
		Task.Comment newComment = task.addComment(getUser().getUsername(), DateUtils.getNow().getTime(), comment, false);

		// Writing the task back after addComment stores the changed task; a StorageException here
		// propagates out of the method, so no notification is sent for a comment that was not
		// stored.
		taskIndex.setTask(task.getId(), task);

		TaskNotificationUtils.sendCommentNotification(task, comment, getServiceInfo());

		return newComment;
	}
}
