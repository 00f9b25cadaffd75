package org.solmerio.engine.persistence.store;

/** Receives the entries of a scan. */
@FunctionalInterface
public interface IKeyValueCallback {

	/** Called for each entry found. */
	void callback(byte[] key, byte[] value);
}
