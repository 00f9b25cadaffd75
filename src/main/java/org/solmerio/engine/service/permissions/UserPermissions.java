/*
 * Holds the permissions of one user in three forms: a set of global permissions, a lookup of
 * project permissions by project id or alias, and one lookup per basic permission scope. Every
 * container starts empty, and the getters return the containers themselves, so whoever fills them
 * writes straight into this object. The object UserPermissionsProvider returns for a null user is
 * left empty.
 */
package org.solmerio.engine.service.permissions;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.User;

/** What one user may do, from the roles of the user and of the user's groups. */
public class UserPermissions {

	/** The user, or null for nobody logged in. */
	private final User user;

	/** The global permissions. */
	private final Set<EGlobalPermission> globalPermissions = EnumSet.noneOf(EGlobalPermission.class);

	/** The permissions on projects, by project id or alias. */
	private final PermissionLookup<EProjectPermission> projectPermissions = new PermissionLookup<>();

	/** The permissions on single entities, by scope. */
	private final Map<EBasicPermissionScope, PermissionLookup<EBasicPermission>> basicPermissions = new EnumMap<>(
			EBasicPermissionScope.class);

	/** Constructor. */
	public UserPermissions(User user) {
		this.user = user;
		// A lookup is created for every scope up front, so getBasicPermissions never returns null
		// for a non-null scope.
		for (EBasicPermissionScope scope : EBasicPermissionScope.values()) {
			basicPermissions.put(scope, new PermissionLookup<>());
		}
	}

	/** Returns the user, or null. */
	public User getUser() {
		return user;
	}

	/** Returns the global permissions. */
	public Set<EGlobalPermission> getGlobalPermissions() {
		return globalPermissions;
	}

	/** Returns the permissions on projects. */
	public PermissionLookup<EProjectPermission> getProjectPermissions() {
		return projectPermissions;
	}

	/** Returns the permissions on the entities of the scope. */
	public PermissionLookup<EBasicPermission> getBasicPermissions(EBasicPermissionScope scope) {
		return basicPermissions.get(scope);
	}
}
