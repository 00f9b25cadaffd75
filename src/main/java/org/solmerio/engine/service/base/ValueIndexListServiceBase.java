/*
 * Maps the generic list-of-elements operations of ElementListServiceBase onto a key-value index.
 * The index key of each element serves as its name, so listing returns all keys and lookup reads
 * by key. Create, update and delete write through the key that getElementKey derives from the
 * element. getIndex is called afresh in every operation.
 */
package org.solmerio.engine.service.base;

import java.util.Collections;
import java.util.List;

import javax.ws.rs.BadRequestException;

import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;

/** An {@link ElementListServiceBase} whose elements are the values of a {@link ValueIndexBase}, by key. */
public abstract class ValueIndexListServiceBase<T> extends ElementListServiceBase<T> {

	/** Returns the index that holds the elements. */
	protected abstract ValueIndexBase<T> getIndex() throws StorageException;

	/** Returns the key of the element in the index. */
	protected abstract String getElementKey(T element);

	/** {@inheritDoc} */
	@Override
	protected List<String> listElementNames() throws StorageException {
		return getIndex().getAllKeys();
	}

	/** {@inheritDoc} */
	@Override
	protected T getElement(String elementName) throws StorageException {
		return getIndex().getValue(elementName);
	}

	/** Stores the new element; throws (400) if its key is missing or taken. */
	@Override
	protected void createElement(T newElement) throws StorageException {
		// The key comes from the new element itself; a null or empty key, or one already in the
		// index, is rejected with the JAX-RS 400 exception before anything is written.
		String key = getElementKey(newElement);
		if (key == null || key.isEmpty()) {
			throw new BadRequestException("The name must not be empty.");
		}
		if (getIndex().getValue(key) != null) {
			throw new BadRequestException("Element " + key + " already exists.");
		}
		getIndex().setValue(key, newElement);
	}

	/** {@inheritDoc} */
	@Override
	protected void updateElement(T oldElement, T newElement) throws StorageException {
		// Writes under the new element's key, replacing any value stored there.
		getIndex().setValue(getElementKey(newElement), newElement);
	}

	/** {@inheritDoc} */
	@Override
	protected void deleteElement(T element) throws StorageException {
		getIndex().removeValues(Collections.singletonList(getElementKey(element)));
	}
}
