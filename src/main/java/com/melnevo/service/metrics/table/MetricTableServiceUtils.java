package com.melnevo.service.metrics.table;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/** Helpers of the metric table services. */
public class MetricTableServiceUtils {

	/** Returns the path itself followed by its direct children (files and folders), in order. */
	public static List<SinglePathDescriptor> collectAllSubPaths(String uniformPath, HistoryAccessOption historyOption,
			CommitResolvingStorageSystem storageSystem) throws StorageException {
		ContainerIndex containerIndex = storageSystem.openProjectIndex(ContainerIndex.class, historyOption);
		ContainerInfo container = containerIndex.getValue(uniformPath);
		List<SinglePathDescriptor> paths = new ArrayList<>();
		paths.add(new SinglePathDescriptor(uniformPath, container != null));
		if (container != null) {
			for (String child : container.getChildren()) {
				paths.add(new SinglePathDescriptor(child, containerIndex.getValue(child) != null));
			}
		}
		return paths;
	}
}
