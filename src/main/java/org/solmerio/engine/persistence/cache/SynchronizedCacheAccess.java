/*
 * Lets one thread at a time use a cache: every operation runs while holding the cache object's
 * monitor, and its result or checked exception passes straight to the caller.
 */
package org.solmerio.engine.persistence.cache;

/** Gives one thread at a time access to a cache. */
public class SynchronizedCacheAccess<T extends ICache> {

	/** The cache. */
	private final T cache;

	/** Constructor. */
	public SynchronizedCacheAccess(T cache) {
		this.cache = cache;
	}

	/** Runs the operation on the cache, while no other thread uses it, and returns its result. */
	public <R, E extends Exception> R access(ICacheOperation<T, R, E> operation) throws E {
		// The lock is the cache object itself, and it is released even when the operation throws.
		synchronized (cache) {
			return operation.apply(cache);
		}
	}

	/** An operation on a cache. */
	@FunctionalInterface
	public interface ICacheOperation<T, R, E extends Exception> {

		/** Works on the cache and returns the result. */
		R apply(T cache) throws E;
	}
}
