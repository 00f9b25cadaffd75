package org.solmerio.engine.service.permissions;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * Provides access to the {@link PermissionIndex}
 */
@Path("api/roles/project-role-assignments")
public class ProjectRoleAssignmentsService extends ApiBase {

	/**
	 * Gets all {@link ProjectRole} and the assigned {@link RoleAssignment} for the given object. If
	 * you would like to get the {@link ProjectRole} without any roles, please refer
	 * {@link RoleSchemaService#getRoleSchema()}
	 *
	 * @throws StorageException
	 *             if an error occurred at accessing data
	 * @throws UnauthorizedException
	 *             if the requesting user is not allowed to manage roles (i.e. missing the
	 *             {@link EProjectPermission#EDIT_ROLES} permission for the given project).
	 */
	@GET
	@Path("{instance}")
	@RequiresNoPermission(description = "Requires the permission to \"Assign Roles\" for the project")
	@Operation(summary = "Get project roles with assignments", description = "Returns the roles assigned to users or groups on an object.", tags = {
			"Permission" })
	public RolesWithAssignments getProjectRolesWithAssignments(
			@Parameter(description = "The project (id or alias) to load roles for.") @PathParam("instance") String instance)
			throws StorageException, UnauthorizedException {

		// The index and schema are read before the permission check, so a storage error surfaces
		// before any authorization failure.
		PermissionIndex permissionIndex = openGlobalIndex(PermissionIndex.class, null);
		RoleSchema roleSchema = permissionIndex.getRoleSchema();

		ServicePermissions permissions = getPermissions();
		// The project permission is only checked if the project exists.
		if (permissions.checkForExistingProject(instance)) {
			// Only EDIT_ROLES on this project is required; the endpoint itself declares no global
			// permission.
			permissions.checkProjectPermission(instance, EProjectPermission.EDIT_ROLES);
		}
		// All project roles from the schema are returned alongside the assignments, so unassigned
		// roles can still be offered. The instance id or alias is passed on unchanged.
		return new RolesWithAssignments(roleSchema.getProjectRoles(), permissionIndex.getProjectRoles(
				instance));
	}

	/**
	 * Processes the post request and updates the role assignments according to the {@link RoleChange}
	 * in the request body for the given instance
	 * 
	 * @throws StorageException
	 *             if an error occurred at storing data
	 * @throws UnauthorizedException
	 *             if the user is not allowed to edit roles
	 * @throws BadRequestException
	 *             if the data has some inconsistencies with the {@link RoleSchema}
	 * 
	 */
	@POST
	@Path("{instance}")
	@RequiresNoPermission(description = "Requires the permission to \"Assign Roles\" for the project")
	@Operation(summary = "Apply role change for the instance's role assignments", description = "Processes the post request and updates the role assignments according to the "
			+
			"{@link RoleChange} for the given instance.", tags = { "Permission" })
	public void postRoleChangeForInstance(@RequestBody(required = true) RoleChange roleChange,
			@Parameter(description = "The project (id or alias) to load roles for.") @PathParam("instance") String instance)
			throws BadRequestException, UnauthorizedException, StorageException {
		// Validation comes before the modifier call, so a rejected change writes nothing.
		PermissionUtils.checkRoleChange(roleChange);
		// The change is bound to this project. The global variant below takes no project and
		// requires EDIT_GLOBAL_ROLES.
		getPermissions().createPermissionModifier().changeProjectRoleAssignments(instance, roleChange);
	}

	/**
	 * Processes the post request and updates the role assignments according to the {@link RoleChange}
	 * in the request body
	 * 
	 * @throws StorageException
	 *             if an error occurred at storing data
	 * @throws UnauthorizedException
	 *             if the user is not allowed to edit global roles
	 * @throws BadRequestException
	 *             if the data has some inconsistencies with the {@link RoleSchema}.
	 */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.EDIT_GLOBAL_ROLES)
	@Operation(summary = "Apply role change for project role assignments globally", description = "Processes the post request and updates the role assignments according to the "
			+
			"{@link RoleChange} globally.", tags = { "Permission" })
	public void postRoleChangeGlobally(@RequestBody(required = true) RoleChange roleChange)
			throws BadRequestException, UnauthorizedException,
			StorageException {
		// This uses the same validation as the per-project variant; access is governed by the
		// annotation alone.
		PermissionUtils.checkRoleChange(roleChange);
		// Without a project argument, the change is not bound to a single project.
		getPermissions().createPermissionModifier().changeProjectRoleAssignments(roleChange);
	}

}
