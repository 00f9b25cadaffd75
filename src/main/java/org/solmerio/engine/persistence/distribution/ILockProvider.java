package org.solmerio.engine.persistence.distribution;

import java.util.concurrent.locks.Lock;

/** Provides named locks, shared by everything that runs in the server. */
public interface ILockProvider {

	/** Returns the lock of that name; the same name always gives the same lock. */
	Lock obtainLock(String name);
}
