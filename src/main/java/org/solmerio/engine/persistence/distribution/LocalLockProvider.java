/*
 * Hands out one reentrant lock per name within this JVM, created on first request and reused for
 * later requests.
 */
package org.solmerio.engine.persistence.distribution;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/** Locks for a server that runs as one process. */
public class LocalLockProvider implements ILockProvider {

	/** The locks by name. */
	private final Map<String, Lock> locks = new ConcurrentHashMap<>();

	/** {@inheritDoc} A null name (e.g. a project that does not exist yet) has a lock of its own. */
	@Override
	public Lock obtainLock(String name) {
		// String.valueOf turns a null name into "null", so a null name and the literal name "null"
		// share one lock. Because the lock is reentrant, a thread that holds it can acquire it
		// again.
		return locks.computeIfAbsent(String.valueOf(name), key -> new ReentrantLock());
	}
}
