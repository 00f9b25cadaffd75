/*
 * Wraps a reader so that callers see the stored values afresh each time, without keeping a copy.
 */
package org.solmerio.engine.persistence.index.collections;

import java.util.List;
import java.util.stream.Stream;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.SupplierWithException;

/** A set of values kept in a store; each look reads the store anew. */
public class DurableSet<T> {

	/** Reads the values from the store. */
	private final SupplierWithException<List<T>, StorageException> reader;

	/** Constructor. */
	public DurableSet(SupplierWithException<List<T>, StorageException> reader) {
		this.reader = reader;
	}

	/** Returns the values as they are stored now. */
	public Stream<T> stream() throws StorageException {
		// Runs the reader on every call, and a storage failure reaches the caller; nothing is
		// cached between calls.
		return reader.get().stream();
	}
}
