/*
 * Dispatches element requests by HTTP method and target name to the abstract storage and
 * permission hooks of subclasses. process always runs the matching permission check before the
 * storage call, and it keeps the role assignments in step: they are created after a new element is
 * stored and removed after an element is deleted. getExistingElement turns a missing element into
 * a not-found error for reads and deletes.
 */
package org.solmerio.engine.service.base;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;

/**
 * Base class of the older services that manage a list of named elements, the name being the
 * request's target: GET without a name lists the elements (with the parameter
 * {@value #NAMES_ONLY_PARAMETER} only their names), GET with a name returns one, PUT creates or
 * replaces one (the body is its JSON) and DELETE deletes one. Subclasses check the permissions.
 */
public abstract class ElementListServiceBaseOld<T> extends SolmeRioServiceBase {

	/** The parameter for listing only the names of the elements. */
	public static final String NAMES_ONLY_PARAMETER = "names-only";

	/** The class of the elements. */
	private final Class<T> elementClass;

	/** Constructor. */
	protected ElementListServiceBaseOld(Class<T> elementClass) {
		// PUT uses this class to read the request body as an element.
		this.elementClass = elementClass;
	}

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		String name = query.getTarget();
		switch (query.getMethod()) {
		case GET:
			// An empty target means the whole collection: listing needs checkGetAllPermissions,
			// and the names-only parameter returns the names instead of the full elements.
			if (name.isEmpty()) {
				checkGetAllPermissions();
				if (query.getBooleanParameter(NAMES_ONLY_PARAMETER)) {
					return serializeObjectToHttp(listElementNames(), query);
				}
				return serializeObjectToHttp(listElements(), query);
			}
			// The element is looked up before the permission check, so a missing name fails with
			// not found even for a user without read rights.
			T element = getExistingElement(name, query);
			checkGetPermissions(element);
			return serializeObjectToHttp(element, query);
		case PUT:
			// The body is parsed first, so a missing or invalid body is a 400 before any lookup or
			// permission check.
			T newElement = parseObjectFromHttpWithNullCheck(query, elementClass);
			T existingElement = getElement(name, query);
			// When no element has the name, the request creates one: the create check, then
			// storage, then permissions for the new element. Otherwise the edit check runs against
			// the stored element and the element is replaced, with its permissions left as they
			// are.
			if (existingElement == null) {
				checkCreatePermissions();
				createElement(newElement, query);
				createPermissions(newElement);
			} else {
				checkEditPermissions(existingElement);
				updateElement(existingElement, newElement, query);
			}
			return createSuccessResult();
		case DELETE:
			// Deleting a missing element is a not-found error; permissions are removed only after
			// deleteElement returns.
			T deletedElement = getExistingElement(name, query);
			checkDeletePermissions(deletedElement);
			deleteElement(deletedElement, query);
			deletePermissions(deletedElement);
			return createSuccessResult();
		default:
			// Any method other than GET, PUT and DELETE, for example POST, is refused.
			throw new MethodNotSupportedException(query);
		}
	}

	/** Returns the element of the name; there is none is answered with 404. */
	private T getExistingElement(String name, HttpQuery query) throws ServiceException, StorageException {
		T element = getElement(name, query);
		if (element == null) {
			// GET of one element and DELETE use this; PUT calls getElement directly, since null
			// there means the element is to be created.
			throw new ServiceNotFoundException("There is no element '" + name + "'.");
		}
		return element;
	}

	/** Returns the element of the name, or null. */
	protected abstract T getElement(String name, HttpQuery query) throws StorageException;

	/** Returns the names of all elements the user may see. */
	protected abstract String[] listElementNames() throws StorageException;

	/** Returns all elements the user may see. */
	protected abstract T[] listElements() throws StorageException;

	/** Creates the element. */
	protected abstract void createElement(T newElement, HttpQuery query) throws StorageException, ServiceException;

	/** Replaces the existing element with the new one. */
	protected abstract void updateElement(T existingElement, T newElement, HttpQuery query)
			throws StorageException, ServiceException;

	/** Deletes the element. */
	protected abstract void deleteElement(T element, HttpQuery query) throws StorageException, ServiceException;

	/** Throws unless the user may list the elements. */
	protected abstract void checkGetAllPermissions() throws ServiceException;

	/** Throws unless the user may read the element. */
	protected abstract void checkGetPermissions(T element) throws ServiceException;

	/** Throws unless the user may create an element. */
	protected abstract void checkCreatePermissions() throws ServiceException;

	/** Throws unless the user may change the element. */
	protected abstract void checkEditPermissions(T element) throws ServiceException;

	/** Throws unless the user may delete the element. */
	protected abstract void checkDeletePermissions(T element) throws ServiceException;

	/** Grants the user permissions on the element just created. */
	protected abstract void createPermissions(T element) throws StorageException, ServiceException;

	/** Removes the permissions on the element just deleted. */
	protected abstract void deletePermissions(T element) throws StorageException, ServiceException;
}
