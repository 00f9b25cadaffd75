/*
 * Lazily creates one cache instance per partition and cache class, and keeps them for the life of
 * the provider. getCacheProvider hands out a view onto a partition's live map, and getCacheAccess
 * fills that map on first use through the cache's no-argument constructor. clearAll empties every
 * cache created so far, through the same synchronized access that readers use.
 */
package org.solmerio.engine.persistence.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Holds the caches of each storage partition, e.g. "__global__" for the global data. */
public class StorageCacheProvider {

	/** The caches by partition name, then by cache class. */
	private final Map<String, Map<Class<?>, SynchronizedCacheAccess<?>>> caches = new ConcurrentHashMap<>();

	/** Returns the caches of the partition. */
	public CacheProvider getCacheProvider(String partition) {
		// computeIfAbsent on the concurrent map gives all callers for one partition the same inner
		// map, so caches created through any returned provider are seen by clearAll.
		return new CacheProvider(caches.computeIfAbsent(partition, key -> new ConcurrentHashMap<>()));
	}

	/** Drops the data of all caches. */
	public void clearAll() {
		for (Map<Class<?>, SynchronizedCacheAccess<?>> partitionCaches : caches.values()) {
			for (SynchronizedCacheAccess<?> access : partitionCaches.values()) {
				// Clearing goes through access, so it waits until any operation running on that
				// cache has finished.
				access.access(cache -> {
					cache.clear();
					return null;
				});
			}
		}
	}

	/** The caches of one partition. */
	public static class CacheProvider {

		/** The caches by class. */
		private final Map<Class<?>, SynchronizedCacheAccess<?>> caches;

		/** Constructor. */
		private CacheProvider(Map<Class<?>, SynchronizedCacheAccess<?>> caches) {
			this.caches = caches;
		}

		/** Returns the access to the cache of the class, creating the cache on first use. */
		@SuppressWarnings("unchecked")
		public <T extends ICache> SynchronizedCacheAccess<T> getCacheAccess(Class<T> cacheClass) {
			// The cast holds because each entry is created from the class it is keyed by;
			// concurrent first calls still share one instance.
			return (SynchronizedCacheAccess<T>) caches.computeIfAbsent(cacheClass, key -> {
				try {
					// The cache class needs an accessible no-argument constructor; otherwise the
					// reflective failure is rethrown unchecked.
					return new SynchronizedCacheAccess<>(cacheClass.getDeclaredConstructor().newInstance());
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException("Cannot create the cache " + cacheClass.getName(), e);
				}
			});
		}
	}
}
