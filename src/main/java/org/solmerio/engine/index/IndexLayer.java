/*
 * Builds the storage entry point on top of a raw storage provider: the constructor wraps it in one
 * schema-aware global storage system, and every project storage system and index is opened through
 * that one object. It also owns a message broker and the storage caches, and wires them at
 * construction so that a message on the cache invalidation topic clears all caches. Project
 * lookups go through the global project index, where resolveProject and resolveProjectAlias turn
 * an id or alias into a ProjectInfo or an id.
 */
package org.solmerio.engine.index;

import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.run.performance.PerformanceIndex;
import org.solmerio.engine.index.run.performance.PerformanceIndexBase;
import org.solmerio.engine.index.run.progress.AnalysisProgressIndexBase;
import org.solmerio.engine.index.run.progress.MaintenanceProgressIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/** Entry point to the storage: opens the global and project storage systems and their indexes. */
public class IndexLayer {

	/** The raw storage. */
	private final IStorageSystemProvider rawStorageSystemProvider;

	/** The global storage system. */
	private final SchemaAwareStorageSystem globalStorageSystem;

	/** The topic of the message that drops all caches, as the stored data changed. */
	public static final String CACHE_INVALIDATION_TOPIC = "invalidate-caches";

	/** The message broker. */
	private final IMessageBroker messageBroker = new LocalMessageBroker();

	/** The caches of the storage. */
	private final StorageCacheProvider storageCacheProvider = new StorageCacheProvider();

	/** Constructor. */
	public IndexLayer(IStorageSystemProvider rawStorageSystemProvider) {
		this.rawStorageSystemProvider = rawStorageSystemProvider;
		// The global system is created only once, here, with the global prefix;
		// openGlobalStorageSystem returns this same object every time instead of opening a new
		// one.
		this.globalStorageSystem = new SchemaAwareStorageSystem(rawStorageSystemProvider,
				SchemaAwareStorageSystem.GLOBAL_PREFIX);
		// The subscription is made before the constructor returns, so any publish on this topic
		// through getMessageBroker empties every storage cache.
		messageBroker.subscribe(CACHE_INVALIDATION_TOPIC, storageCacheProvider::clearAll);
	}

	/** Returns the message broker. */
	public IMessageBroker getMessageBroker() {
		return messageBroker;
	}

	/** Returns the caches of the storage. */
	public StorageCacheProvider getStorageCacheProvider() {
		return storageCacheProvider;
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
		// Global indexes are opened with a null history option, matching the plain, non-historized
		// access stated above.
		return globalStorageSystem.openGlobalIndex(indexClass, null);
	}

	/** Opens the storage system of the project. */
	public CommitResolvingStorageSystem openProjectStorageSystem(String projectId) {
		return globalStorageSystem.openProjectStorageSystem(projectId);
	}

	/** Opens a project index of the project as of the history access option (the plain index if null). */
	public <T extends IProjectIndex> T openProjectIndex(String projectId, Class<T> indexClass,
			HistoryAccessOption option) throws StorageException {
		return openProjectStorageSystem(projectId).openProjectIndex(indexClass, option);
	}

	/** Opens the plain (non-historized) data of a project index. */
	public <T extends IProjectIndex> T openNonHistorizedProjectIndex(Class<T> indexClass, String projectId)
			throws StorageException {
		// This is the same as openProjectIndex with a null option, but the argument order is
		// reversed: index class first, then project id.
		return openProjectStorageSystem(projectId).openProjectIndex(indexClass, null);
	}

	/** Opens the progress of the jobs of the project, or of the maintenance work for "##maintenance##". */
	public AnalysisProgressIndexBase openProgressIndex(String key) {
		// Every call, whatever the key, creates and initializes a fresh MaintenanceProgressIndex
		// on the global storage system; nothing is cached here.
		MaintenanceProgressIndex index = new MaintenanceProgressIndex();
		index.init(globalStorageSystem, key, null);
		return index;
	}

	/** Opens the performance aggregates of the jobs of the project, or of the maintenance work for "##maintenance##". */
	public PerformanceIndexBase openPerformanceIndex(String key) {
		// As with the progress index, each call creates a new PerformanceIndex and initializes it
		// on the global storage system with the key.
		PerformanceIndex index = new PerformanceIndex();
		index.init(globalStorageSystem, key, null);
		return index;
	}

	/** Opens the index of all projects. */
	public ProjectIndex openProjectIndex() throws StorageException {
		return openGlobalIndex(ProjectIndex.class);
	}

	/** Opens the index of the analysis profiles. */
	public AnalysisProfileIndex openAnalysisProfileIndex() throws StorageException {
		return openGlobalIndex(AnalysisProfileIndex.class);
	}

	/** Returns the project with the id or alias, or null. */
	public ProjectInfo resolveProject(String projectIdOrAlias) throws StorageException {
		// A null id or alias returns null before the project index is opened, so no storage access
		// happens for it.
		if (projectIdOrAlias == null) {
			return null;
		}
		return openProjectIndex().resolveProject(projectIdOrAlias);
	}

	/** Returns the id of the project with the id or alias; fails if there is none. */
	public String resolveProjectAlias(String projectIdOrAlias) throws StorageException {
		// Turns a null result from resolveProject into a StorageException, so a null argument
		// fails here too, with null in the message.
		ProjectInfo project = resolveProject(projectIdOrAlias);
		if (project == null) {
			throw new StorageException("No project with id or alias " + projectIdOrAlias + ".");
		}
		return project.getId();
	}
}
