/*
 * Holds running totals for one store and one operation kind; DetailedStorageProfiler updates the
 * public fields directly and the getters only read them. The byte totals take whatever the store
 * reports: for a put these are the key and value written, and for a scan the key bytes are the
 * prefix length.
 */
package org.solmerio.engine.persistence.store.profiler;

/** Counts of the operations of one kind on one store. */
public class StoreOperationStatistics {

	/** The number of operations. */
	public long numberOfOperations;

	/** The time the operations took, in milliseconds. */
	public long operationDurationMs;

	/** The number of keys the operations touched. */
	public long keysInOperation;

	/** The bytes of the keys. */
	public long keyBytesRead;

	/** The bytes of the values. */
	public long valueBytesRead;

	/** Returns the number of operations. */
	public long getNumberOfOperations() {
		return numberOfOperations;
	}

	/** Returns the time the operations took, in milliseconds. */
	public long getOperationDurationMs() {
		return operationDurationMs;
	}

	/** Returns the number of keys the operations touched. */
	public long getKeysInOperation() {
		return keysInOperation;
	}

	/** Returns the bytes of the keys. */
	public long getKeyBytesRead() {
		return keyBytesRead;
	}

	/** Returns the bytes of the values. */
	public long getValueBytesRead() {
		return valueBytesRead;
	}
}
