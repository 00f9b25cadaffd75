package org.solmerio.engine.index;

import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;

/** Entry point to the storage: opens the global and project storage systems and their indexes. */
public class IndexLayer {

	/** The raw storage. */
	private final IStorageSystemProvider rawStorageSystemProvider;

	/** The global storage system. */
	private final SchemaAwareStorageSystem globalStorageSystem;

	/** The message broker. */
	private final IMessageBroker messageBroker = new LocalMessageBroker();

	/** Constructor. */
	public IndexLayer(IStorageSystemProvider rawStorageSystemProvider) {
		this.rawStorageSystemProvider = rawStorageSystemProvider;
		this.globalStorageSystem = new SchemaAwareStorageSystem(rawStorageSystemProvider,
				SchemaAwareStorageSystem.GLOBAL_PREFIX);
	}

	/** Returns the raw storage. */
	public IStorageSystemProvider getRawStorageSystemProvider() {
		return rawStorageSystemProvider;
	}

	/** Returns the global storage system. */
	public SchemaAwareStorageSystem openGlobalStorageSystem() {
		return globalStorageSystem;
	}

	/** Opens a global index (not historized). */
	public <T extends IGlobalIndex> T openGlobalIndex(Class<T> indexClass) throws StorageException {
		return globalStorageSystem.openGlobalIndex(indexClass, null);
	}

	/** Opens the storage system of the project. */
	public CommitResolvingStorageSystem openProjectStorageSystem(String projectId) {
		return globalStorageSystem.openProjectStorageSystem(projectId);
	}

	/** Opens the plain (non-historized) data of a project index. */
	public <T extends IProjectIndex> T openNonHistorizedProjectIndex(Class<T> indexClass, String projectId)
			throws StorageException {
		return openProjectStorageSystem(projectId).openProjectIndex(indexClass, null);
	}

	/** Opens the index of all projects. */
	public ProjectIndex openProjectIndex() throws StorageException {
		return openGlobalIndex(ProjectIndex.class);
	}

	/** Opens the index of the analysis profiles. */
	public AnalysisProfileIndex openAnalysisProfileIndex() throws StorageException {
		return openGlobalIndex(AnalysisProfileIndex.class);
	}

	/** Returns the message broker. */
	public IMessageBroker getMessageBroker() {
		return messageBroker;
	}
}
