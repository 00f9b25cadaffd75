/*
 * Lists the leaf files at or below a path by reading the project's metric directory index at the
 * requested history point.
 */
package com.melnevo.service.audit;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Helpers of the audit services. */
public class AuditUtils {

	/**
	 * Returns the (modifiable) list of the files at or below the path that the project's metric index holds, as of
	 * the history access option.
	 */
	public static List<UniformPath> getSubUniformPaths(ISolmeRioServiceInfo serviceInfo,
			HistoryAccessOption historyOption, String uniformPath) throws StorageException {
		// The index is opened with the given history option, so the listing depends on that
		// option.
		MetricDirectoryIndex index = serviceInfo.getProjectStorageSystem().openProjectIndex(MetricDirectoryIndex.class,
				historyOption);
		List<UniformPath> result = new ArrayList<>();
		for (MetricDirectoryEntry entry : index.getEntriesStartingWith(List.of(uniformPath)).extractSecondList()) {
			// Only entries without children are taken, so directories below the path are skipped
			// and only files end up in the list.
			if (!entry.hasChildren()) {
				result.add(UniformPath.valueOf(entry.getUniformPath()));
			}
		}
		return result;
	}
}
