/*
 * Bundles basic permissions into three fixed roles, each granting a superset of the one before.
 * VIEWER has VIEW and EDITOR adds EDIT. OWNER gets the whole enum through allOf, so a permission
 * added to EBasicPermission reaches owners only.
 */
package org.solmerio.engine.service.permissions.roles;

import java.util.EnumSet;
import java.util.Set;

/** The fixed roles on single entities such as users, groups or reports. */
public enum EBasicRole {

	/** May view the entity. */
	VIEWER(EnumSet.of(EBasicPermission.VIEW)),

	/** May view and edit the entity. */
	EDITOR(EnumSet.of(EBasicPermission.VIEW, EBasicPermission.EDIT)),

	/** May do everything with the entity, including deleting it and assigning roles on it. */
	OWNER(EnumSet.allOf(EBasicPermission.class));

	/** The permissions the role grants. */
	public final Set<EBasicPermission> permissions;

	/** Constructor. */
	EBasicRole(Set<EBasicPermission> permissions) {
		this.permissions = permissions;
	}
}
