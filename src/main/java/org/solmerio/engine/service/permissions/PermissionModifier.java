package org.solmerio.engine.service.permissions;

import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

/**
 * Changes the role assignments that follow from creating and deleting projects and other entities. Until project
 * and basic roles can be assigned, who may do what on these entities follows from the global permissions (see
 * {@link ServicePermissions}), so the caller's right to the change is checked and nothing more is kept.
 */
public class PermissionModifier {

	/** The permissions of the user of the request. */
	private final ServicePermissions permissions;

	/** Constructor. */
	public PermissionModifier(ServicePermissions permissions) {
		this.permissions = permissions;
	}

	/** Makes the user of the request administrator of the project; needs the permission to create projects. */
	public void makeCurrentUserProjectAdmin(ProjectInfo projectInfo) throws StorageException, UnauthorizedException {
		permissions.checkGlobalPermission(EGlobalPermission.CREATE_PROJECTS);
	}

	/** Removes all role assignments on the project. */
	public void removeAllProjectRoleAssignments(ProjectInfo projectInfo) throws StorageException, UnauthorizedException {
		permissions.checkGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES);
	}

	/** Makes the user of the request owner of the entity of the scope. */
	public void makeCurrentUserOwner(EBasicPermissionScope scope, String entityId)
			throws StorageException, UnauthorizedException {
		permissions.checkGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES);
	}

	/** Removes all role assignments on the entity of the scope. */
	public void removeBasicRoleInstanceAssignments(EBasicPermissionScope scope, String entityId)
			throws StorageException, UnauthorizedException {
		permissions.checkGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES);
	}
}
