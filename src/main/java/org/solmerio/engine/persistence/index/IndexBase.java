package org.solmerio.engine.persistence.index;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistorizedStore;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Base class of all indexes. An index is created by its storage system with the no-argument
 * constructor and then initialized; it keeps its data in stores of that storage system.
 */
public abstract class IndexBase {

	/** The storage system this index was opened in. */
	protected SchemaAwareStorageSystem storageSystem;

	/** The history access, or null for the plain (non-historized) data. */
	protected HistoryAccessOption historyOption;

	/** The discriminator of an index with a dynamic name, else null. */
	protected String discriminator;

	/** Called by the storage system right after construction. */
	public void init(SchemaAwareStorageSystem storageSystem, String discriminator,
			HistoryAccessOption historyOption) {
		this.storageSystem = storageSystem;
		this.discriminator = discriminator;
		this.historyOption = historyOption;
	}

	/** Returns the name of the index: its class name, with the discriminator if it has one. */
	public String getIndexName() {
		String name = getClass().getSimpleName();
		if (discriminator != null) {
			return name + "/" + discriminator;
		}
		return name;
	}

	/** Opens the store of this index with the given name, as of the history access option. */
	protected IStore openStore(String storeName) throws StorageException {
		IStore store = storageSystem.openStore(getIndexName() + "." + storeName);
		if (historyOption != null) {
			return new HistorizedStore(store, historyOption);
		}
		return store;
	}
}
