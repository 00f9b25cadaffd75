package org.solmerio.engine.persistence.store;

import org.solmerio.engine.core.core.SolmeRioException;

/** Thrown when the storage cannot be read or written. */
public class StorageException extends SolmeRioException {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public StorageException(String message) {
		super(message);
	}

	/** Constructor. */
	public StorageException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Constructor. */
	public StorageException(Throwable cause) {
		super(String.valueOf(cause), cause);
	}
}
