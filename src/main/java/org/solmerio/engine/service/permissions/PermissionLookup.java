package org.solmerio.engine.service.permissions;

import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;

/** Gives the permissions the user of a request holds on each entity of one kind, e.g. on projects. */
public interface PermissionLookup<E extends Enum<E>> {

	/** Returns the permissions the user holds on the entity with the id. */
	Set<E> getPermissions(String entityId) throws StorageException;
}
