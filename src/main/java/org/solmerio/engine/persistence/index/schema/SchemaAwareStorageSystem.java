/*
 * Scopes the shared raw storage of an IStorageSystemProvider to one partition by putting a fixed
 * prefix before every store name, and opens indexes on that partition. Opening an index constructs
 * its class reflectively, calls IndexBase.init with this system, then records the class in the
 * static IndexSchema registry. The index then opens its stores through openStore, which prefixes
 * the name and adds a HistorizedStore view when a history option is given. The other methods list,
 * check, remove and copy stores by their unprefixed names, or open other partitions on the same
 * provider.
 */
package org.solmerio.engine.persistence.index.schema;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistorizedStore;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * A storage system: the stores of one partition (global data, or one project) of the raw
 * storage, and the indexes opened on them.
 */
public class SchemaAwareStorageSystem implements AutoCloseable {

	/** The prefix of the global partition's store names. */
	public static final String GLOBAL_PREFIX = "global/";

	/** The raw storage. */
	protected final IStorageSystemProvider provider;

	/** The prefix of the store names of this partition. */
	private final String prefix;

	/** Constructor. */
	public SchemaAwareStorageSystem(IStorageSystemProvider provider, String prefix) {
		this.provider = provider;
		this.prefix = prefix;
	}

	/** Opens a global index. */
	public <T extends IGlobalIndex> T openGlobalIndex(Class<T> indexClass, HistoryAccessOption option)
			throws StorageException {
		// Global and project indexes both go through openIndex with no discriminator; the marker
		// bound only limits which classes each overload accepts.
		return openIndex(indexClass, null, option);
	}

	/** Opens a project index. */
	public <T extends IProjectIndex> T openProjectIndex(Class<T> indexClass, HistoryAccessOption option)
			throws StorageException {
		return openIndex(indexClass, null, option);
	}

	/** Opens a project index with a dynamic name. */
	public <T extends IProjectIndexWithDynamicName> T openProjectIndex(Class<T> indexClass, String discriminator,
			HistoryAccessOption option) throws StorageException {
		return openIndex(indexClass, discriminator, option);
	}

	/** Creates and initializes the index. */
	private <T> T openIndex(Class<T> indexClass, String discriminator, HistoryAccessOption option)
			throws StorageException {
		try {
			// The class must have a no-argument constructor and extend IndexBase, since the new
			// object is cast to it next. A missing or inaccessible constructor becomes a
			// StorageException.
			T index = indexClass.getDeclaredConstructor().newInstance();
			((IndexBase) index).init(this, discriminator, option);
			// Registration follows init, and a non-null option marks the class as historized.
			IndexSchema.registerIndex(indexClass, option != null);
			return index;
		} catch (InstantiationException | IllegalAccessException | NoSuchMethodException e) {
			throw new StorageException("Could not open index " + indexClass.getName() + ": " + e.getMessage(), e);
		} catch (InvocationTargetException e) {
			// The constructor's own exception is unwrapped and kept as the cause.
			throw new StorageException("Could not open index " + indexClass.getName(), e.getCause());
		}
	}

	/** Returns whether any store of an index with the given (dynamic) name, or any store with that name, exists. */
	public boolean hasIndex(String indexName) {
		try {
			for (String storeName : provider.getStoreNames(prefix)) {
				String name = storeName.substring(prefix.length());
				// Example with indexName "Foo": "Foo.values" matches at the start,
				// "Bar/Foo.values" matches through the discriminator part, and a store named
				// "X.Foo" matches at the end.
				if (name.startsWith(indexName + ".") || name.contains("/" + indexName + ".")
						|| name.endsWith("." + indexName)) {
					return true;
				}
			}
			return false;
		} catch (StorageException e) {
			// A failure to list the stores counts as no index.
			return false;
		}
	}

	/** Returns whether any store of the index class exists. */
	public boolean hasIndex(Class<? extends IndexBase> indexClass) {
		return hasIndex(indexClass.getSimpleName());
	}

	/** Opens the store with the given name in this storage system. */
	public IStore openStore(String storeName) throws StorageException {
		// Every name reaches the provider with this partition's prefix, e.g.
		// "global/MetaIndex.values" in the global partition.
		return provider.openStore(prefix + storeName);
	}

	/** Opens the store with the given name as of the history access option (the plain store if null). */
	public IStore openStore(String storeName, HistoryAccessOption option) throws StorageException {
		IStore store = openStore(storeName);
		if (option != null) {
			return new HistorizedStore(store, option);
		}
		return store;
	}

	/**
	 * Opens the store with the given name of the given index in the target storage system, as of
	 * the history access option (the plain store if it is null). If create is false, the store
	 * must exist.
	 */
	public IStore openStoreChecked(String storeName, Class<? extends IndexBase> indexClass,
			SchemaAwareStorageSystem target, boolean create, HistoryAccessOption option) throws StorageException {
		// The name uses the simple class name only, without a discriminator, and is looked up in
		// the target's partition, not this one.
		String name = indexClass.getSimpleName() + "." + storeName;
		// The existence check lists names by prefix, so any store whose full name begins with this
		// one counts as existing.
		if (!create && target.provider.getStoreNames(target.prefix + name).isEmpty()) {
			throw new StorageException("Store " + name + " does not exist.");
		}
		return target.openStore(name, option);
	}

	/** Opens the branching layer over the given store of the given index. */
	public IBranchingLayer openBranchingLayer(String storeName, Class<? extends IndexBase> indexClass)
			throws StorageException {
		// The store is created if needed and opened without a history view. This system is passed
		// on as the storage whose rollback log records later rollbacks.
		return new CommitLayeringBranchingLayer(openStoreChecked(storeName, indexClass, this, true, null), this);
	}

	/** Opens the storage system of the global partition. */
	public SchemaAwareStorageSystem openGlobalStorageSystem() {
		return new SchemaAwareStorageSystem(provider, GLOBAL_PREFIX);
	}

	/** Opens the storage system of a project. */
	public CommitResolvingStorageSystem openProjectStorageSystem(String projectId) {
		return new CommitResolvingStorageSystem(provider, projectId);
	}

	/** Returns the names of all stores of this storage system. */
	public List<String> getStoreNames() throws StorageException {
		// Names come back without the prefix, e.g. "global/MetaIndex.values" becomes
		// "MetaIndex.values".
		return provider.getStoreNames(prefix).stream().map(name -> name.substring(prefix.length())).toList();
	}

	/** Removes the stores of this storage system whose names the filter accepts. */
	public void removeStores(Predicate<String> filter) throws StorageException {
		// The filter sees unprefixed names, and the prefix is added back for the provider call.
		for (String storeName : getStoreNames()) {
			if (filter.test(storeName)) {
				provider.removeStore(prefix + storeName);
			}
		}
	}

	/** Copies the stores of this storage system whose names the filter accepts into the target storage system. */
	public void copyStores(Predicate<String> filter, SchemaAwareStorageSystem target) throws StorageException {
		for (String storeName : getStoreNames()) {
			if (filter.test(storeName)) {
				// The target's own prefix is used, so each store keeps its relative name in the
				// other partition.
				provider.copyStore(prefix + storeName, target.prefix + storeName);
			}
		}
	}

	/** Returns the schema of this storage system. */
	public IndexSchema getSchema() {
		try {
			return new IndexSchema(getStoreNames());
		} catch (StorageException e) {
			// The checked exception becomes an unchecked one because this method declares none.
			throw new IllegalStateException("Could not list the stores: " + e.getMessage(), e);
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * A storage system is a view on the storage, which stays open for all others: nothing to release.
	 */
	@Override
	public void close() {
		// The storage itself is closed by the start when the server stops.
	}
}
