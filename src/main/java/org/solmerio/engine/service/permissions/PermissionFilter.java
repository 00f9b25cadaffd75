/*
 * Narrows a list to the elements on which one user holds a given permission. Each element is
 * mapped to an instance id, and a PermissionLookup is asked for the permissions on that id.
 */
package org.solmerio.engine.service.permissions;

import java.util.List;
import java.util.function.Function;

import org.solmerio.lib.commons.collections.CollectionUtils;

/** Keeps the elements on which the user has a permission. */
public class PermissionFilter<T, P> {

	/** The permissions of the user. */
	private final PermissionLookup<P> lookup;

	/** Returns the instance id of an element. */
	private final Function<T, String> idFunction;

	/** The permission needed. */
	private final P permission;

	/** Constructor. */
	public PermissionFilter(PermissionLookup<P> lookup, Function<T, String> idFunction, P permission) {
		this.lookup = lookup;
		this.idFunction = idFunction;
		this.permission = permission;
	}

	/** Returns the elements on which the user has the permission, in their order. */
	public List<T> filter(List<T> elements) {
		// Permissions that hold on all instances count for every element, because getPermissions
		// merges them into each answer.
		return CollectionUtils.filter(elements,
				element -> lookup.getPermissions(idFunction.apply(element)).contains(permission));
	}
}
