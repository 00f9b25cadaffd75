/*
 * Provides a template for element services: subclasses supply the lookup, storage and
 * role-assignment hooks, and the shared helpers combine them. getElementWithExistsCheck turns a
 * missing element into a 404, and the create and delete helpers always pair the change to the
 * element with its role assignments in a fixed order.
 */
package org.solmerio.engine.service.base;

import java.util.List;

import javax.ws.rs.NotFoundException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.UnauthorizedException;

/**
 * Base class of the services that list, create, change and delete named elements (e.g. credentials or profiles),
 * together with the role assignments on them.
 */
public abstract class ElementListServiceBase<T> extends ApiBase {

	/** Returns the names of the elements the user may see. */
	protected abstract List<String> listElementNames() throws ServiceException, StorageException;

	/** Returns the element with the name, or null. */
	protected abstract T getElement(String elementName) throws StorageException;

	/** Stores a new element. */
	protected abstract void createElement(T newElement) throws StorageException;

	/** Replaces the element by the new one. */
	protected abstract void updateElement(T oldElement, T newElement) throws StorageException;

	/** Removes the element. */
	protected abstract void deleteElement(T element) throws StorageException;

	/** Creates the role assignments on a new element. */
	protected abstract void createPermissions(T newElement) throws StorageException, UnauthorizedException;

	/** Removes the role assignments on a deleted element. */
	protected abstract void deletePermissions(T deletedElement) throws StorageException, UnauthorizedException;

	/** Returns the element with the name; throws (404) if there is none. */
	protected T getElementWithExistsCheck(String elementName) throws StorageException {
		T element = getElement(elementName);
		if (element == null) {
			// This is the JAX-RS NotFoundException, which maps to HTTP 404, and the element name
			// appears in its message.
			throw new NotFoundException("Element " + elementName + " does not exist.");
		}
		return element;
	}

	/** Stores the new element and creates the role assignments on it. */
	protected void createElementAndPermissions(T newElement) throws UnauthorizedException, StorageException {
		// The element is stored before role assignments are made on it; if createPermissions
		// throws, the element already stored is not removed here.
		createElement(newElement);
		createPermissions(newElement);
	}

	/** Removes the element and the role assignments on it. */
	protected void deleteElementAndPermissions(T element) throws UnauthorizedException, StorageException {
		// The element is removed first and then its role assignments; if deleteElement throws,
		// deletePermissions is not reached and the assignments stay.
		deleteElement(element);
		deletePermissions(element);
	}
}
