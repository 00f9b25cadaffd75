package org.solmerio.engine.service.authentication;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresUserPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;

/** The access key of a user, which can be used instead of the password. */
public interface AccessKeyServiceApi {

	/** Returns the access key of the user, or the empty string if the user has none. */
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	@RequiresUserPermission(EBasicPermission.EDIT)
	@Operation(summary = "Get access key", description = "Returns the access key of the user, or the empty string if the user has none.", tags = {
			"Users" })
	String getAccessKey(@Parameter(description = "The user name.") @PathParam("user") String userName)
			throws StorageException;

	/** Generates a new access key for the user, which replaces the old one, and returns it. */
	@POST
	@Produces(MediaType.TEXT_PLAIN)
	@RequiresUserPermission(EBasicPermission.EDIT)
	@Operation(summary = "Generate access key", description = "Generates a new access key for the user. It replaces the previous one.", tags = {
			"Users" })
	String createNewRandomAccessKey(@Parameter(description = "The user name.") @PathParam("user") String userName)
			throws StorageException;

	/** Removes the access key of the user. */
	@DELETE
	@RequiresUserPermission(EBasicPermission.EDIT)
	@Operation(summary = "Remove access key", description = "Removes the access key of the user.", tags = { "Users" })
	void removeAccessKey(@Parameter(description = "The user name.") @PathParam("user") String userName)
			throws StorageException;
}
