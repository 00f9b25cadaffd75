/*
 * Edits the role schema and the role assignments kept in a PermissionIndex on behalf of the
 * request's user. Assignment changes on a specific project or basic-scope instance first check the
 * user's EDIT_ROLES permission there. Every added role name is then validated before the index is
 * touched. Schema edits rebuild the global or project role list, store the new schema, and then
 * rename or strip the role in existing assignments of that kind.
 */
package org.solmerio.engine.service.permissions;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EBasicRole;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.permissions.roles.GlobalRole;
import org.solmerio.engine.service.permissions.roles.ProjectRole;
import org.solmerio.engine.service.permissions.roles.RoleBase;
import org.solmerio.lib.commons.string.StringUtils;

/** Changes roles and role assignments on behalf of the user of a request, who must be allowed to. */
public class PermissionModifier {

	/** The permissions of the user of the request. */
	private final ServicePermissions permissions;

	/** The role assignments. */
	private final PermissionIndex permissionIndex;

	/** Constructor. */
	public PermissionModifier(ServicePermissions permissions, PermissionIndex permissionIndex) {
		this.permissions = permissions;
		this.permissionIndex = permissionIndex;
	}

	/** Applies the change to the global role assignments. */
	public void changeGlobalRoleAssignments(RoleChange roleChange) throws StorageException, BadRequestException {
		// The schema is read once and captured by the lambda, so every added role is checked
		// against the same snapshot.
		RoleSchema schema = permissionIndex.getRoleSchema();
		applyRoleChange(PermissionIndex.GLOBAL_KIND, PermissionIndex.ALL_INSTANCES, roleChange,
				roleName -> schema.getGlobalRole(roleName) != null);
	}

	/** Applies the change to the project role assignments on the project (id or alias). */
	public void changeProjectRoleAssignments(String project, RoleChange roleChange)
			throws StorageException, BadRequestException, UnauthorizedException {
		// If this check throws, nothing has been read or written yet.
		permissions.checkProjectPermission(project, EProjectPermission.EDIT_ROLES);
		RoleSchema schema = permissionIndex.getRoleSchema();
		applyRoleChange(PermissionIndex.PROJECT_KIND, project, roleChange,
				roleName -> schema.getProjectRole(roleName) != null);
	}

	/** Applies the change to the project role assignments that hold on all projects. */
	public void changeProjectRoleAssignments(RoleChange roleChange) throws StorageException, BadRequestException {
		RoleSchema schema = permissionIndex.getRoleSchema();
		applyRoleChange(PermissionIndex.PROJECT_KIND, PermissionIndex.ALL_INSTANCES, roleChange,
				roleName -> schema.getProjectRole(roleName) != null);
	}

	/** Applies the change to the basic role assignments on the instance of the scope. */
	public void changeBasicRoleAssignments(EBasicPermissionScope scope, String instanceId, RoleChange roleChange)
			throws StorageException, BadRequestException, UnauthorizedException {
		// Basic roles are not part of the schema, so their names are validated against EBasicRole
		// instead.
		permissions.checkBasicPermission(scope, instanceId, EBasicPermission.EDIT_ROLES);
		applyRoleChange(PermissionIndex.getBasicKind(scope), instanceId, roleChange, PermissionModifier::isBasicRole);
	}

	/** Applies the change to the basic role assignments that hold on all instances of the scope. */
	public void changeBasicRoleAssignments(EBasicPermissionScope scope, RoleChange roleChange)
			throws StorageException, BadRequestException {
		applyRoleChange(PermissionIndex.getBasicKind(scope), PermissionIndex.ALL_INSTANCES, roleChange,
				PermissionModifier::isBasicRole);
	}

	/** Returns whether the name is that of a basic role. */
	private static boolean isBasicRole(String roleName) {
		// The comparison is with constant names and is exact, so "owner" in lower case is not
		// accepted even though EBasicRole.OWNER exists.
		for (EBasicRole role : EBasicRole.values()) {
			if (role.name().equals(roleName)) {
				return true;
			}
		}
		return false;
	}

	/** Checks that each role of the change exists, then removes and adds the assignments. */
	private void applyRoleChange(String kind, String instance, RoleChange roleChange, Predicate<String> roleExists)
			throws StorageException, BadRequestException {
		// All added names are validated before any write, so one unknown name rejects the whole
		// change and leaves the index untouched.
		for (RoleAssignment assignment : roleChange.added) {
			if (!roleExists.test(assignment.roleName)) {
				throw new BadRequestException("There is no role '" + assignment.roleName + "' to assign.");
			}
		}
		// Removals run before additions, so a change that removes and adds the same role for a
		// subject ends with the role assigned. Removing the last role deletes the key, because
		// setRoles removes the entry for an empty list.
		for (RoleAssignment assignment : roleChange.removed) {
			List<String> roles = permissionIndex.getRoles(kind, instance, assignment.subjectType, assignment.subjectId);
			// Removing a role the subject lacks changes nothing but still rewrites the same list.
			roles.remove(assignment.roleName);
			permissionIndex.setRoles(kind, instance, assignment.subjectType, assignment.subjectId, roles);
		}
		for (RoleAssignment assignment : roleChange.added) {
			addRole(kind, instance, assignment.subjectType, assignment.subjectId, assignment.roleName);
		}
	}

	/** Adds the role to the roles of the subject. */
	private void addRole(String kind, String instance, ESubjectType subjectType, String subjectId, String roleName)
			throws StorageException {
		// Adding a role the subject already has is harmless: setRoles collapses duplicates through
		// a LinkedHashSet and keeps first-seen order.
		List<String> roles = permissionIndex.getRoles(kind, instance, subjectType, subjectId);
		roles.add(roleName);
		permissionIndex.setRoles(kind, instance, subjectType, subjectId, roles);
	}

	/** Makes the user of the request owner of the instance of the scope, e.g. of a group just created. */
	public void makeCurrentUserOwner(EBasicPermissionScope scope, String instanceId) throws StorageException {
		// The basic role is stored under its enum name, the same form that isBasicRole accepts.
		addRole(PermissionIndex.getBasicKind(scope), instanceId, ESubjectType.USER,
				permissions.getUser().getUsername(), EBasicRole.OWNER.name());
	}

	/** Makes the user of the request project admin of the project, e.g. of a project just created. */
	public void makeCurrentUserProjectAdmin(ProjectInfo projectInfo) throws StorageException {
		// The assignment is keyed by the project id, not the alias.
		addRole(PermissionIndex.PROJECT_KIND, projectInfo.getId(), ESubjectType.USER,
				permissions.getUser().getUsername(), PermissionIndex.PROJECT_ADMIN_ROLE);
	}

	/** Removes all basic role assignments on the instance of the scope, e.g. of a deleted group. */
	public void removeBasicRoleInstanceAssignments(EBasicPermissionScope scope, String instanceId)
			throws StorageException {
		String kind = PermissionIndex.getBasicKind(scope);
		// Only the kind and instance parts are matched, so assignments of every subject type on
		// that instance are removed.
		permissionIndex.removeAssignments(key -> key[0].equals(kind) && key[1].equals(instanceId));
	}

	/** Removes all project role assignments on the project, by its id and by its alias. */
	public void removeAllProjectRoleAssignments(ProjectInfo projectInfo) throws StorageException {
		// The non-empty test spares the all-projects assignments. Without it, an empty alias would
		// match every ALL_INSTANCES key and remove them.
		permissionIndex.removeAssignments(key -> key[0].equals(PermissionIndex.PROJECT_KIND)
				&& !key[1].isEmpty() && (key[1].equals(projectInfo.getId()) || key[1].equals(projectInfo.getAlias())));
	}

	/** Creates the global role, or replaces (and renames) the role of the old name if one is given. */
	public void setGlobalRole(GlobalRole role, String oldName) throws StorageException {
		// Example: setGlobalRole(role "Ops", "Admins") swaps "Admins" for the new role in place,
		// saves the schema, and then renames "Admins" to "Ops" in every global assignment. With no
		// old name, the role is only appended.
		RoleSchema schema = permissionIndex.getRoleSchema();
		List<GlobalRole> roles = replaceRole(schema.getGlobalRoles(), role, oldName, schema::getGlobalRole);
		permissionIndex.setRoleSchema(new RoleSchema(roles, schema.getProjectRoles()));
		// The private helper takes the new name before the old one, which is the reverse of
		// PermissionIndex.renameRole.
		renameRole(PermissionIndex.GLOBAL_KIND::equals, role.getName(), oldName);
	}

	/** Removes the global role and its assignments. */
	public void removeGlobalRole(String name) throws StorageException {
		RoleSchema schema = permissionIndex.getRoleSchema();
		List<GlobalRole> roles = replaceRole(schema.getGlobalRoles(), null, name, schema::getGlobalRole);
		permissionIndex.setRoleSchema(new RoleSchema(roles, schema.getProjectRoles()));
		// A null new name makes PermissionIndex.renameRole drop the role from every global
		// assignment, and keys left with no roles are deleted.
		permissionIndex.renameRole(PermissionIndex.GLOBAL_KIND::equals, name, null);
	}

	/** Creates the project role, or replaces (and renames) the role of the old name if one is given. */
	public void setProjectRole(ProjectRole role, String oldName) throws StorageException {
		RoleSchema schema = permissionIndex.getRoleSchema();
		// This follows the same flow as setGlobalRole, but the global roles are carried over
		// unchanged and only project assignments are renamed.
		List<ProjectRole> roles = replaceRole(schema.getProjectRoles(), role, oldName, schema::getProjectRole);
		permissionIndex.setRoleSchema(new RoleSchema(schema.getGlobalRoles(), roles));
		renameRole(PermissionIndex.PROJECT_KIND::equals, role.getName(), oldName);
	}

	/** Removes the project role and its assignments. */
	public void removeProjectRole(String name) throws StorageException {
		RoleSchema schema = permissionIndex.getRoleSchema();
		List<ProjectRole> roles = replaceRole(schema.getProjectRoles(), null, name, schema::getProjectRole);
		permissionIndex.setRoleSchema(new RoleSchema(schema.getGlobalRoles(), roles));
		permissionIndex.renameRole(PermissionIndex.PROJECT_KIND::equals, name, null);
	}

	/** Renames the role in the assignments if it got a new name. */
	private void renameRole(Predicate<String> kindFilter, String newName, String oldName) throws StorageException {
		// Skipped when the role is new (no old name) or keeps its name, since then no assignment
		// refers to a changed name.
		if (!StringUtils.isEmpty(oldName) && !oldName.equals(newName)) {
			permissionIndex.renameRole(kindFilter, oldName, newName);
		}
	}

	/**
	 * Returns the roles with the role of the old name replaced by the new role (or removed for a
	 * null role); without an old name the role is added. A new name must not be taken, and an old
	 * name must exist.
	 */
	private static <R extends RoleBase<?>> List<R> replaceRole(List<R> roles, R role, String oldName,
			Function<String, R> lookup) {
		// These are the unchecked JAX-RS exceptions, not the service BadRequestException that
		// applyRoleChange throws.
		if (role != null && StringUtils.isEmpty(role.getName())) {
			throw new javax.ws.rs.BadRequestException("A role needs a name.");
		}
		boolean replaces = !StringUtils.isEmpty(oldName);
		if (replaces && lookup.apply(oldName) == null) {
			throw new javax.ws.rs.NotFoundException("There is no role '" + oldName + "'.");
		}
		// A clash counts only when the name changes. Replacing "A" with a new "A" passes, while
		// renaming "A" to an existing "B" or adding a second "B" is rejected.
		if (role != null && (!replaces || !oldName.equals(role.getName())) && lookup.apply(role.getName()) != null) {
			throw new javax.ws.rs.BadRequestException("There is already a role '" + role.getName() + "'.");
		}
		List<R> result = new ArrayList<>();
		// The list is rebuilt in order, so a replaced role keeps its position and a removed one
		// (null role) is left out.
		for (R existing : roles) {
			if (replaces && existing.getName().equals(oldName)) {
				if (role != null) {
					result.add(role);
				}
			} else {
				result.add(existing);
			}
		}
		// Example: adding C to [A, B] gives [A, B, C].
		if (!replaces) {
			result.add(role);
		}
		return result;
	}
}
