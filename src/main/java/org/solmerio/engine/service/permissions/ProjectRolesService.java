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
import org.solmerio.engine.service.permissions.roles.ProjectRole;

/**
 * Contains methods for creating, updating and deleting project roles.
 */
@Path("api/roles/project-roles")
public class ProjectRolesService extends ApiBase {

	/**
	 * Creates a {@link ProjectRole}
	 * 
	 * @throws ServiceException
	 * @throws StorageException
	 *             if an error occurred at storing data
	 */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.EDIT_ROLES)
	@Operation(summary = "Create project role", description = "Creates a new project role.", tags = { "Permission" })
	public void postProjectRole(@RequestBody(required = true) ProjectRole updatedRole)
			throws ServiceException,
			StorageException {
		// The empty old name makes setProjectRole create the role rather than rename one, matching
		// PUT with no old name.
		getPermissions().createPermissionModifier().setProjectRole(updatedRole, "");
	}

	/**
	 * Updates an existing project role or creates it as a new one if the parameter for the old
	 * {@link ProjectRole} is null or an empty string
	 * 
	 * @throws ServiceException
	 * @throws StorageException
	 *             if an error occurred at storing data
	 */
	@PUT
	@Path("{name}")
	@RequiresGlobalPermission(EGlobalPermission.EDIT_ROLES)
	@Operation(summary = "Update project role", description = "Updates/renames an existing project role. Or creates it as a new role "
			+ "if the parameter for the old global role name is null or an empty string.", tags = { "Permission" })
	public void putProjectRole(@RequestBody(required = true) ProjectRole updatedRole,
			@Parameter(description = "The name of the role to update/rename.") @PathParam("name") String oldRoleName)
			throws ServiceException,
			StorageException {
		// If the body's name differs from oldRoleName, the role is renamed. A null or empty old
		// name creates it.
		getPermissions().createPermissionModifier().setProjectRole(updatedRole, oldRoleName);
	}

	/**
	 * Removes the given {@link ProjectRole} and all its assignments
	 * 
	 * @throws StorageException
	 *             if an error occurred at storing data
	 * @throws UnauthorizedException
	 *             if the user is not allowed to remove the role
	 */
	@DELETE
	@Path("{name}")
	@RequiresGlobalPermission(EGlobalPermission.EDIT_ROLES)
	@Operation(summary = "Delete project role", description = "Removes an existing project role.", tags = { "Permission" })
	public void deleteProjectRole(@Parameter(description = "The name of the role to delete.") @PathParam("name") String roleName)
			throws StorageException, UnauthorizedException {
		// Removing the project role also drops all its assignments, so none is left referring to
		// it.
		getPermissions().createPermissionModifier().removeProjectRole(roleName);
	}

}
