package org.solmerio.engine.service.permissions;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.GlobalRole;

/**
 * Contains methods for creating, updating and deleting global roles.
 */
@Path("api/roles/global-roles")
public class GlobalRolesService extends ApiBase {

	/**
	 * Creates a {@link GlobalRole}
	 * 
	 * @throws StorageException
	 *             if an error occurred at storing data
	 * @throws UnauthorizedException
	 *             if the user is not allowed to create a role
	 */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.EDIT_ROLES)
	@Operation(summary = "Create global role", description = "Creates a new global role.", tags = { "Permission" })
	public void postGlobalRole(@RequestBody(required = true) GlobalRole newRole)
			throws UnauthorizedException, StorageException {
		// The empty old name makes setGlobalRole create the role instead of renaming one. This is
		// the same path PUT takes when no old name is given.
		getPermissions().createPermissionModifier().setGlobalRole(newRole, "");
	}

	/**
	 * Updates an existing {@link GlobalRole} or creates it as a new {@link GlobalRole} if the parameter
	 * for the old {@link GlobalRole} is null or an empty string
	 * 
	 * @throws ServiceException
	 * @throws StorageException
	 *             if an error occurred at storing data
	 */
	@PUT
	@Path("{name}")
	@RequiresGlobalPermission(EGlobalPermission.EDIT_ROLES)
	@Operation(summary = "Update global role", description = "Updates/renames an existing global role. Or creates it as a new role if the parameter for the old global role name is null or an empty string.", tags = {
			"Permission" })
	public void putGlobalRole(
			@RequestBody(required = true) GlobalRole updatedRole,
			@Parameter(description = "The name of the role to update/rename.") @PathParam("name") String oldGlobalRoleName)
			throws ServiceException, StorageException {
		// If the body's name differs from oldGlobalRoleName, the role is renamed. A null or empty
		// old name creates it instead.
		getPermissions().createPermissionModifier().setGlobalRole(updatedRole, oldGlobalRoleName);
	}

	/**
	 * Removes the given global role and all its assignments
	 * 
	 * @throws StorageException
	 *             if an error occurred at storing data
	 * @throws UnauthorizedException
	 *             if the user is not allowed to remove the role
	 */
	@DELETE
	@Path("{name}")
	@RequiresGlobalPermission(EGlobalPermission.EDIT_ROLES)
	@Operation(summary = "Delete global role", description = "Removes an existing global role.", tags = { "Permission" })
	public void deleteGlobalRole(
			@Parameter(description = "The name of the role to delete.") @PathParam("name") String roleName)
			throws StorageException, UnauthorizedException {
		// Removing the role also removes all its assignments, so no assignment is left pointing at
		// a deleted role.
		getPermissions().createPermissionModifier().removeGlobalRole(roleName);
	}

}
