package org.solmerio.engine.service.permissions;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import java.util.Arrays;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.permissions.data.GlobalRolesWithAssignments;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Provides access to the {@link PermissionIndex}
 */
@Path("api/roles/global-role-assignments")
public class GlobalRoleAssignmentsService extends ApiBase {

	/**
	 * Gets all global roles and the global roles assigned to the given subject. If you would like to
	 * get the roles without any assignments, please refer {@link RoleSchemaService#getRoleSchema()}
	 *
	 * @throws UnauthorizedException
	 *             if the requesting user is not allowed to view the subject.
	 * @throws BadRequestException
	 *             if the subject id is empty or the subject type is unknown.
	 */
	@GET
	@Path("{subject}")
	@RequiresGlobalPermission(EGlobalPermission.EDIT_GLOBAL_ROLES)
	@Operation(summary = "Get global roles with assignments", description = "Returns global and globally assigned roles with possible roles to assign.", tags = {
			"Permission" })
	public GlobalRolesWithAssignments getGlobalRolesWithAssignments(
			@Parameter(description = "The id of the subject.") @PathParam("subject") String subjectId,
			@Parameter(description = "The ESubjectType of the subject.") @QueryParam("subject-type") String type)
			throws StorageException, BadRequestException, UnauthorizedException {

		// Matching ignores case, so "user" and "USER" select the same type. A name matching no
		// constant is expected to give null, which checkRequest rejects.
		ESubjectType subjectType = EnumUtils.valueOfIgnoreCase(ESubjectType.class, type);
		PermissionIndex permissionIndex = openGlobalIndex(PermissionIndex.class, null);

		// The raw type name is passed only so the error message can show what the client sent.
		checkRequest(type, subjectType, subjectId);

		// send result
		return new GlobalRolesWithAssignments(
				permissionIndex.getRoleSchema().getGlobalRoles(),
				permissionIndex.getGlobalRoles(subjectType, subjectId));
	}

	/**
	 * Processes the post request and updates the role assignments according to the {@link RoleChange}
	 * in the request body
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
	@Operation(summary = "Apply role change for global role assignments", description = "Updates the role assignments with the given changes provided as an object of Java type GlobalRoleChanges.", tags = {
			"Permission" })
	public void postGlobalRoleWithAssignments(
			@RequestBody(required = true) RoleChange roleChange) throws BadRequestException, UnauthorizedException,
			StorageException {
		// Validation comes before the modifier call, so a change inconsistent with the role schema
		// writes nothing.
		PermissionUtils.checkRoleChange(roleChange);
		getPermissions().createPermissionModifier().changeGlobalRoleAssignments(roleChange);
	}

	/**
	 * Checks that the subject is given, of a known type, viewable by the current user and valid.
	 */
	private void checkRequest(String subjectTypeName, ESubjectType subjectType, String subjectId)
			throws BadRequestException, UnauthorizedException, StorageException {
		// The checks run in this order because the permission scope below needs a non-null subject
		// type.
		if (StringUtils.isEmpty(subjectId)) {
			throw new BadRequestException("Query target must be the user or group name.");
		}
		if (subjectType == null) {
			throw new BadRequestException(
					"Unknown subject type " + subjectTypeName + ". Must be one of "
							+ Arrays.toString(ESubjectType.values()));
		}
		// Reading a subject's roles also needs VIEW on that user or group, in addition to the
		// EDIT_GLOBAL_ROLES annotation.
		getPermissions().checkBasicPermission(
				PermissionUtils.getBasicPermissionScopeForSubjectType(subjectType), subjectId, EBasicPermission.VIEW);
		// The user and group indexes are passed as suppliers, so neither is opened unless the
		// validation asks for it.
		PermissionUtils.validateSubjectTypeAndId(subjectType, subjectId,
				() -> openGlobalIndex(UserIndex.class, null),
				() -> openGlobalIndex(UserGroupIndex.class, null));
	}
}
