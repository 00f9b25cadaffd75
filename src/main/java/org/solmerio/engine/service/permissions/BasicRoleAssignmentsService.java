package org.solmerio.engine.service.permissions;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EBasicRole;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Provides access to the {@link PermissionIndex}
 */
@Path("api/roles/basic-role-assignments")
public class BasicRoleAssignmentsService extends ApiBase {

	/**
	 * Gets all {@link EBasicRole} and the assigned {@link RoleAssignment} for the given instance
	 * 
	 * @throws UnauthorizedException
	 *             if the requesting user is not allowed to manage basic role assignment
	 * @throws StorageException
	 *             if an error occurred at accessing data
	 */
	@GET
	@Path("{instance}")
	@RequiresNoPermission(description = "Requires the basic permission to \"Assign Roles\"")
	@Operation(summary = "Get basic roles assigned to an instance", description = "Returns all basic roles with assignments.", tags = {
			"Permission" })
	public RolesWithAssignments getBasicRoles(
			@Parameter(description = "The instance's id") @PathParam("instance") String instanceId,
			@Parameter(description = "Determines the basic permission scope for the instances. Represented by the enum values of EBasicPermissionScope.") @QueryParam("permission-scope") EBasicPermissionScope scope)
			throws UnauthorizedException, StorageException {
		// The endpoint declares no permission requirement, so EDIT_ROLES on this instance is
		// checked here. The check runs before the index is opened, so a rejected caller reads
		// nothing.
		getPermissions().checkBasicPermission(scope, instanceId, EBasicPermission.EDIT_ROLES);

		// Every basic role is listed, including roles with no assignment on this instance, so the
		// client can offer all of them for assignment.
		return new RolesWithAssignments(CollectionUtils.asHashSet(EBasicRole.values()),
				openGlobalIndex(PermissionIndex.class, null).getBasicRoles(scope,
						instanceId));
	}

	/**
	 * Applies the instance's role changes sent to the server.
	 * 
	 * @throws StorageException
	 *             if an error occurred at storing data
	 * @throws UnauthorizedException
	 *             if the user is not allowed to edit roles
	 * @throws BadRequestException
	 *             if the data has some inconsistencies with the {@link RoleSchema}.
	 */
	@POST
	@Path("{instance}")
	@RequiresNoPermission(description = "Requires the basic permission to \"Assign Roles\"")
	@Operation(summary = "Apply basic role change for instance", description = "Applies the instance's role changes sent to the sever.", tags = {
			"Permission" })
	public void postBasicRoleForInstance(@RequestBody(required = true) RoleChange roleChange,
			@Parameter(description = "The instance's id") @PathParam("instance") String instanceId,
			@Parameter(description = "Determines the basic permission scope for the instances. Represented by the enum values of EBasicPermissionScope.") @QueryParam("permission-scope") EBasicPermissionScope scope)
			throws StorageException, BadRequestException, UnauthorizedException {
		// The change is validated before a modifier is created, so a rejected change leads to no
		// write.
		PermissionUtils.checkRoleChange(roleChange);
		// The instance id limits the change to one instance of the given scope; the global variant
		// below takes none.
		getPermissions().createPermissionModifier().changeBasicRoleAssignments(scope, instanceId, roleChange);
	}

	/**
	 * Applies the role changes sent to the server.
	 * 
	 * @throws StorageException
	 *             if an error occurred at storing data
	 * @throws UnauthorizedException
	 *             if the user is not allowed to edit roles
	 * @throws BadRequestException
	 *             if the data has some inconsistencies with the {@link RoleSchema}.
	 */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.EDIT_GLOBAL_ROLES)
	@Operation(summary = "Apply basic role change globally", description = "Applies the role changes sent to the sever.", tags = {
			"Permission" })
	public void postBasicRoleGlobally(@RequestBody(required = true) RoleChange roleChange,
			@Parameter(description = "Determines the basic permission scope for the instances. Represented by the enum values of EBasicPermissionScope.") @QueryParam("permission-scope") EBasicPermissionScope scope)
			throws UnauthorizedException, StorageException, BadRequestException {
		// This uses the same validation as the per-instance variant; access here is governed by
		// the EDIT_GLOBAL_ROLES annotation.
		PermissionUtils.checkRoleChange(roleChange);
		// Without an instance id, the change is not bound to a single instance of the scope.
		getPermissions().createPermissionModifier().changeBasicRoleAssignments(scope, roleChange);
	}
}
