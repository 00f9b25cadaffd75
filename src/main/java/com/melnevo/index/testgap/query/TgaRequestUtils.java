/*
 * Holds small helpers shared by test gap requests. One opens the same kind of index for several
 * cross-annotation projects. The other builds an issue-to-commit mapping cache for the current
 * project and loads it ahead of use, so the request factories can ask for issue commits from
 * memory.
 */
package com.melnevo.index.testgap.query;

import java.util.Collection;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndexCache;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.lib.commons.collections.PairList;

/** Helpers of test gap requests. */
public class TgaRequestUtils {

	/** Opens the index of each cross-annotation project (without history), by project. */
	public static <T extends IProjectIndex> PairList<String, T> getCrossAnnotationIndexes(Collection<String> projects,
			Class<T> indexClass, IndexLayer indexLayer) throws StorageException {
		// Entries keep the order of the given projects, and a project listed twice is opened
		// twice. The ids are used as given; no alias is resolved here.
		PairList<String, T> indexes = new PairList<>();
		for (String project : projects) {
			// A null history option opens each index without a point in history.
			indexes.add(project, indexLayer.openProjectStorageSystem(project).openProjectIndex(indexClass, null));
		}
		return indexes;
	}

	/** Returns a cache of the commits of the issues in the project of the service info, with those read. */
	public static RepositoryCommitIssueMappingIndexCache createAndPreloadIssueMappingCache(
			ISolmeRioServiceInfo serviceInfo, Collection<String> issueIds) throws StorageException {
		RepositoryCommitIssueMappingIndexCache cache = new RepositoryCommitIssueMappingIndexCache(serviceInfo
				.getProjectStorageSystem().openProjectIndex(RepositoryCommitIssueMappingIndex.class, null));
		// Preloading reads the given issues' commits now, before any request asks for them.
		cache.preload(issueIds);
		return cache;
	}
}
