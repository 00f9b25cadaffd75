package com.melnevo.service.tasks;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ResourceContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.Task;

/**
 * Legacy endpoint moved to {@link TaskCommentService}.
 *
 * Allows users to comment on tasks.
 */
@Hidden
@Path("p/{project}/task-comment/{task}")
public class LegacyTaskCommentService extends ApiBase {

	/**
	 * Injected by JAX-RS per request and used only to reach the new service.
	 */
	@Context
	private ResourceContext resourceContext;

	/**
	 * Add a comment to a task.
	 *
	 * @param taskId
	 *            id of the task, to which the comment is related.
	 * @param comment
	 *            the comment.
	 */
	@PUT
	@Operation(summary = "Add comment to task", description = "Adds a comment to the task specified by ID.")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON})
	public Task.Comment addCommentToTask(@PathParam("task") String taskId,
			@RequestBody(required = true) String comment) throws StorageException {

		// Fetching the service through the resource context lets JAX-RS inject it as it would for
		// a direct call. Both paths share the project segment, so the delegate sees the same
		// project.
		TaskCommentService newTaskService = resourceContext.getResource(TaskCommentService.class);
		// This PUT endpoint returns exactly what the POST endpoint creates and stores.
		Task.Comment newComment = newTaskService.addCommentToTask(taskId, comment);
		return newComment;
	}
}
