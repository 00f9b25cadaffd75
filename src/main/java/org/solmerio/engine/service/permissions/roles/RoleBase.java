/*
 * Holds a role's name, description and permission set, with subclasses fixing the set to one enum
 * type. Jackson writes the three fields under their JSON names.
 */
package org.solmerio.engine.service.permissions.roles;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.EnumSet;
import java.util.Set;

/** A named set of permissions that can be assigned to users and groups. */
public abstract class RoleBase<P extends Enum<P>> {

	/** The name, which identifies the role. */
	@JsonProperty("name")
	private final String name;

	/** The description. */
	@JsonProperty("description")
	private final String description;

	/** The permissions the role grants. */
	@JsonProperty("permissions")
	private final Set<P> permissions;

	/** Constructor. */
	protected RoleBase(String name, String description, Set<P> permissions, Class<P> permissionClass) {
		this.name = name;
		this.description = description;
		// Copies the given permissions into a new EnumSet of the enum class, so the role never
		// holds the caller's set and keeps the permissions in enum order.
		this.permissions = EnumSet.noneOf(permissionClass);
		// A null set, as from JSON without "permissions", gives a role that grants nothing.
		if (permissions != null) {
			this.permissions.addAll(permissions);
		}
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the permissions the role grants. */
	public Set<P> getPermissions() {
		return permissions;
	}
}
