/*
 * Records one user's permissions on instances of some kind, split into one set that holds
 * everywhere and one set per instance id. addPermissions routes incoming permissions by instance
 * id, and getPermissions merges the two for a query. Both fields are Jackson properties, so they
 * serialize under these names.
 */
package org.solmerio.engine.service.permissions;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The permissions of one user on the instances of a kind, e.g. on projects: those that hold for
 * all instances and those of single instances.
 */
public class PermissionLookup<P> {

	/** The permissions on all instances. */
	@JsonProperty("globalPermissions")
	private final Set<P> globalPermissions = new HashSet<>();

	/** The permissions on single instances, by instance id. */
	@JsonProperty("instancePermissions")
	private final Map<String, Set<P>> instancePermissions = new HashMap<>();

	/** Adds permissions on the instance, or on all instances for the empty instance id. */
	public void addPermissions(String instanceId, Set<P> permissions) {
		// The empty id means all instances, which matches PermissionIndex.ALL_INSTANCES; a null id
		// would throw here.
		if (instanceId.isEmpty()) {
			globalPermissions.addAll(permissions);
		} else {
			instancePermissions.computeIfAbsent(instanceId, key -> new HashSet<>()).addAll(permissions);
		}
	}

	/** Returns the permissions on the instance (a new set). */
	public Set<P> getPermissions(String instanceId) {
		// The result is always a fresh set that callers may change. A null instance id yields only
		// the permissions on all instances.
		Set<P> permissions = new HashSet<>(globalPermissions);
		if (instanceId != null) {
			permissions.addAll(instancePermissions.getOrDefault(instanceId, Set.of()));
		}
		return permissions;
	}
}
