package com.melnevo.service.user;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import java.util.Collection;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.authorization.RequiresUserPermission;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserBatchOperation;

import com.melnevo.service.user.UserService.UserData;

/** Lists, creates, changes and deletes users. */
@Produces(MediaType.APPLICATION_JSON)
public interface UserServiceApi {

	/** Returns all users the caller may view. */
	@GET
	@RequiresNoPermission(description = "Lists only the users the caller may view.")
	@Operation(summary = "Get all users", description = "Returns all users the caller may view.", tags = { "Users" })
	List<User> getAllUsers() throws StorageException;

	/** Returns the user, or nothing if there is no such user. */
	@GET
	@Path("{user}")
	@RequiresUserPermission(EBasicPermission.VIEW)
	@Operation(summary = "Get user", description = "Returns the user.", tags = { "Users" })
	User getUser(@Parameter(description = "The user name.") @PathParam("user") String userName)
			throws StorageException;

	/** Applies a batch operation to several users: deletes the users it names. */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.TEXT_PLAIN)
	@RequiresNoPermission(description = "Requires the permission to delete each of the users.")
	@Operation(summary = "Edit users", description = "Deletes the users named in the batch operation. Returns which users were left alone and why.", tags = {
			"Users" })
	String editUsers(@RequestBody(required = true) UserBatchOperation userBatchOperation)
			throws ServiceException, StorageException;

	/** Deletes the users and returns which were left alone and why. */
	@DELETE
	@Produces(MediaType.TEXT_PLAIN)
	@RequiresNoPermission(description = "Requires the permission to delete each of the users.")
	@Operation(summary = "Delete users", description = "Deletes the users. Returns which users were left alone and why.", tags = {
			"Users" })
	String deleteUsers(@Parameter(description = "The names of the users to delete.") @QueryParam("user") List<String> userNames)
			throws ServiceException, StorageException;

	/** Creates the user, or changes it if it exists. */
	@PUT
	@Path("{user}")
	@Consumes(MediaType.APPLICATION_JSON)
	@RequiresNoPermission(description = "Creating a user requires the global permission to create users, changing another user the permission to edit the user.")
	@Operation(summary = "Create or update user", description = "Creates the user, or changes it if it exists.", tags = {
			"Users" })
	void putUser(@Parameter(description = "The user name.") @PathParam("user") String userName,
			@RequestBody(required = true) UserData userData) throws StorageException, ServiceException;

	/** Returns the users the caller may view whose name matches the search query. */
	@GET
	@Path("autocomplete")
	@RequiresNoPermission(description = "Finds only the users the caller may view.")
	@Operation(summary = "Find users", description = "Returns the users the caller may view whose full name or user name matches the search query.", tags = {
			"Users" })
	Collection<String> findWithAutocompletion(
			@Parameter(description = "The search query.") @QueryParam("search") String searchQuery,
			@Parameter(description = "Whether the search query is a regular expression.") @QueryParam("regex") boolean regex,
			@Parameter(description = "The maximum number of results; all for a negative number.") @QueryParam("max-results") @DefaultValue("10") int maxResults)
			throws StorageException;
}
