/*
 * Returns the permissions of a user, computing them from the permission index over the user and
 * its groups and keeping them in a shared cache. Each cache entry is tied to a version built from
 * the last change times of the group and permission indexes.
 */
package org.solmerio.engine.service.permissions;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.ISubject;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserGroupIndex;

/** Works out the permissions of users from their roles and their groups' roles, through the cache. */
public class UserPermissionsProvider {

	/** The groups. */
	private final UserGroupIndex groupIndex;

	/** The role assignments. */
	private final PermissionIndex permissionIndex;

	/** The cache of permissions. */
	private final SynchronizedCacheAccess<PermissionCache> cacheAccess;

	/** Constructor. */
	public UserPermissionsProvider(UserGroupIndex groupIndex, PermissionIndex permissionIndex,
			SynchronizedCacheAccess<PermissionCache> cacheAccess) {
		this.groupIndex = groupIndex;
		this.permissionIndex = permissionIndex;
		this.cacheAccess = cacheAccess;
	}

	/** Returns the permissions of the user; nobody (null) has none. */
	public UserPermissions getUserPermissions(User user) throws StorageException {
		if (user == null) {
			return new UserPermissions(null);
		}
		// Missing timestamps count as 0. Example: a group index changed at 1200 and a permission
		// index never changed give version "1200/0"; any later change to either index gives a
		// different version.
		String version = groupIndex.getLastChangeTimestamp().orElse(0L) + "/"
				+ permissionIndex.getLastChangeTimestamp().orElse(0L);
		UserPermissions cached = cacheAccess.access(cache -> cache.get(user.getUsername(), version));
		if (cached != null) {
			return cached;
		}
		List<ISubject> subjects = new ArrayList<>();
		subjects.add(user);
		subjects.addAll(groupIndex.getGroupsForUser(user));
		UserPermissions permissions = permissionIndex.computePermissions(user, subjects);
		// The result is computed between two separate cache accesses and then stored under the
		// same user name and version it was looked up with.
		cacheAccess.access(cache -> {
			cache.put(user.getUsername(), version, permissions);
			return null;
		});
		return permissions;
	}
}
