/*
 * Generic base for services that manage one kind of external findings schema element. Subclasses
 * supply the index access: lookup by name, listing, creation, update, deletion and naming. The
 * only shared logic is the existence check, which turns a null lookup into the JAX-RS
 * NotFoundException, answered as HTTP 404.
 */
package com.melnevo.service.project;

import java.util.List;

import javax.ws.rs.NotFoundException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;

/**
 * Base of the services that edit the external findings schema (descriptions and groups): lookup, creation, update and
 * removal of its elements.
 *
 * @param <T> the kind of element
 */
public abstract class ExternalFindingsSchemaServiceBase<T> extends ApiBase {

	/** Returns the element of the name; throws {@link NotFoundException} if there is none. */
	protected T getElementWithExistsCheck(String name) throws StorageException {
		// A null result is the only signal of a missing element; the name is echoed in the
		// message.
		T element = getElementFromIndex(name);
		if (element == null) {
			throw new NotFoundException("No element with name " + name + " found.");
		}
		return element;
	}

	/** Removes the element. */
	protected abstract void deleteElement(T elementToDelete) throws StorageException;

	/** Replaces the old element by the new one. */
	protected abstract void updateElement(T oldElement, T newElement) throws StorageException;

	/** Stores the new element. */
	protected abstract void createElement(T newElement) throws StorageException;

	/** Returns the element of the name, or null. */
	protected abstract T getElementFromIndex(String name) throws StorageException;

	/** Returns all elements. */
	protected abstract List<T> getAllElementsFromIndex() throws StorageException;

	/** Returns the name of the element. */
	protected abstract String getName(T element);
}
