package org.solmerio.engine.service.resource;

import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/** Opens the indexes that the resource services read. */
public class ResourceServiceUtils {

	/** Opens the container index that holds the path, as of the history access option. */
	public static ContainerIndex openContainerIndex(String uniformPath, CommitResolvingStorageSystem storageSystem,
			HistoryAccessOption historyAccessOption) throws StorageException {
		return storageSystem.openProjectIndex(ContainerIndex.class, historyAccessOption);
	}
}
