package com.melnevo.index.findings.calculation;

import java.util.List;

import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.melnevo.index.tracking.index.TrackedFindingsIndex;

/** Reads the findings of paths. */
public class FindingsServiceUtils {

	/**
	 * Returns the findings of the path and of all paths below it, by path; a path below an
	 * architecture is read as the code path it names.
	 */
	public static PairList<String, List<TrackedFinding>> getFindingsArchitectureAware(
			CommitResolvingStorageSystem storageSystem, HistoryAccessOption historyAccessOption, String uniformPath)
			throws StorageException {
		String path = ArchitectureMetricsUtils.removeArchitecturePathPrefix(new UniformPath(uniformPath));
		TrackedFindingsIndex index = storageSystem.openProjectIndex(TrackedFindingsIndex.class, historyAccessOption);
		if (path.isEmpty()) {
			return index.getAllEntries();
		}
		return index.getEntriesStartingWith(path).filter(
				(findingPath, findings) -> findingPath.equals(path) || findingPath.startsWith(path + "/"));
	}
}
