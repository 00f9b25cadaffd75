/*
 * Caches each user's computed permissions with a version string and hands them out only while the
 * caller presents that same version. Both maps are always written and cleared together, so a
 * user's entry and its version stay paired.
 */
package org.solmerio.engine.service.permissions;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.cache.ICache;

/**
 * The permissions of the users who called recently, by user name, each with the version of the
 * roles and groups it was worked out from: the times of the last change of their indexes.
 */
public class PermissionCache implements ICache {

	/** The permissions by user name. */
	private final Map<String, UserPermissions> permissions = new HashMap<>();

	/** The version of the permissions by user name. */
	private final Map<String, String> versions = new HashMap<>();

	/** Returns the cached permissions of the user if they are of the version, else null. */
	public UserPermissions get(String username, String version) {
		// A user never cached has no version, so the comparison with null fails and the lookup
		// misses. The version argument must be non-null, or this line throws.
		if (!version.equals(versions.get(username))) {
			return null;
		}
		return permissions.get(username);
	}

	/** Caches the permissions of the user, of the version. */
	public void put(String username, String version, UserPermissions userPermissions) {
		permissions.put(username, userPermissions);
		versions.put(username, version);
	}

	/** {@inheritDoc} */
	@Override
	public void clear() {
		permissions.clear();
		versions.clear();
	}
}
