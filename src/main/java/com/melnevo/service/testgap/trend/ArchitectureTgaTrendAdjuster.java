/*
 * Restricts test gap trend updates to the code paths that the mapping index assigns to one
 * architecture element. The constructor reads those paths once. Both filter methods then keep only
 * methods or files at or below one of the paths. Every file let through
 * adjustFilesThatNeedToBeRecalculated is remembered, so invalidateFilesRemovedFromTheArchitecture
 * can drop from the shared data cache each remembered file that fails the path check.
 */
package com.melnevo.service.testgap.trend;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.melnevo.index.testgap.MethodLocation;

import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.persistence.store.StorageException;

/** The adjuster of a trend for an architecture element: only the code that the architecture maps to it counts. */
public class ArchitectureTgaTrendAdjuster implements IArchitectureTgaTrendAdjuster {

	/** The code paths (files or folders) of the architecture element. */
	private final List<String> codePaths = new ArrayList<>();

	/** The data of the trend. */
	private final TgaTrendDataCache trendDataCache;

	/** The files added to the trend's data so far. */
	private final Set<String> addedFiles = new HashSet<>();

	/** Constructor. */
	public ArchitectureTgaTrendAdjuster(String architecturePath, MetricsToArchitectureMetricsMappingIndex mappingIndex,
			TgaTrendDataCache trendDataCache) throws StorageException {
		// An element with no mapping returns null here, which leaves the path list empty so that
		// no file belongs to it.
		String[] paths = mappingIndex.getValue(architecturePath);
		if (paths != null) {
			codePaths.addAll(List.of(paths));
		}
		this.trendDataCache = trendDataCache;
	}

	/** Returns whether the file belongs to the code of the architecture element. */
	private boolean belongsToElement(String uniformPath) {
		for (String codePath : codePaths) {
			// An empty code path matches every file. The slash check stops src/a from matching
			// src/ab/X.java, while src/a/X.java and src/a itself match.
			if (codePath.isEmpty() || uniformPath.equals(codePath) || uniformPath.startsWith(codePath + "/")) {
				return true;
			}
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public Set<MethodLocation> filterTouchedMethodsThatNeedNoUpdate(Set<MethodLocation> methods) {
		Set<MethodLocation> result = new HashSet<>();
		for (MethodLocation method : methods) {
			if (belongsToElement(method.getUniformPath())) {
				result.add(method);
			}
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public List<String> adjustFilesThatNeedToBeRecalculated(List<String> files) {
		List<String> result = new ArrayList<>();
		for (String file : files) {
			if (belongsToElement(file)) {
				result.add(file);
				// Files are remembered here so the invalidation step can check them again later.
				addedFiles.add(file);
			}
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public void invalidateFilesRemovedFromTheArchitecture() {
		List<String> removed = new ArrayList<>();
		for (String file : addedFiles) {
			if (!belongsToElement(file)) {
				removed.add(file);
			}
		}
		// All failing files are removed in a single call; an empty list leaves the cache
		// unchanged.
		trendDataCache.invalidateFiles(removed);
	}
}
