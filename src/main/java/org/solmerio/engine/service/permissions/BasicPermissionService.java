/*
 * Lets the current user read their own basic permissions through two GET endpoints that need no
 * special permission. The permission-scope query parameter selects the scope. The first endpoint
 * returns a lookup for that whole scope. The instance endpoint builds the same lookup by calling
 * the first method directly, then narrows it to one instance ID.
 */
package org.solmerio.engine.service.permissions;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;

/**
 * Provides access to the basic permissions of the current user.
 */
@Path("api/basic-permissions")
public class BasicPermissionService extends ApiBase {

	/**
	 * Gives a {@link PermissionLookup} containing the basic permissions for the whole given
	 * permission scope
	 */
	@GET
	@RequiresNoPermission
	@Operation(summary = "Get permission lookup", description = "Returns a permission lookup for the whole permission scope", tags = {
			"Permission" })
	public PermissionLookup<EBasicPermission> getPermissionLookup(
			@Parameter(description = "Determines the basic permission scope for the instances. Represented by the enum values of EBasicPermissionScope.", required = true) @QueryParam("permission-scope") EBasicPermissionScope permissionScope) {
		// The lookup comes from the request's permission object, so the answer reflects whoever
		// makes the call, not a user named in the request.
		return getPermissions().getPermissionLookup(permissionScope);
	}

	/**
	 * Returns a set of {@link EBasicPermission} for a single instance identified by the instance ID
	 */
	@GET
	@Path("{instanceId}")
	@RequiresNoPermission
	@Operation(summary = "Get permissions for an instance", description = "Returns a set of basic permissions for a single instance identified by the instance ID.", tags = {
			"Permission" })
	public Set<EBasicPermission> getInstancePermissions(
			@Parameter(description = "ID of the instance to get the permissions for", required = true) @PathParam("instanceId") String instanceId,
			@Parameter(description = "Determines the basic permission scope for the instances. Represented by the enum values of EBasicPermissionScope.", required = true) @QueryParam("permission-scope") EBasicPermissionScope permissionScope) {
		// Calling the endpoint method in-process avoids a second request, but the full-scope
		// lookup is still built each time even though only the permissions for instanceId are
		// returned.
		return getPermissionLookup(permissionScope).getPermissions(instanceId);
	}

}
