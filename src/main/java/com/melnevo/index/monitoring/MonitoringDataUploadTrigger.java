/*
 * Gathers server monitoring data for display. It builds a JSON map of version, time, project and
 * enabled-user counts, free disk space per watched folder, and system info grouped by process and
 * fragment. getPathsToCheck chooses the folders, and buildMonitoringInfoJson measures them and
 * serializes everything.
 */
package com.melnevo.index.monitoring;

import java.io.File;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.system_info.SystemInfoEntry;
import org.solmerio.engine.index.system_info.SystemInfoFragmentBase;
import org.solmerio.engine.index.system_info.SystemInfoIndex;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mvstore.MVStoreStorageSystemProvider;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.core.migration.EMelnevoVersion;

/**
 * The monitoring data of the server: what it would report to a monitoring back-end, and the
 * folders whose disk space is watched. This program sends the data nowhere; it is only shown.
 */
public class MonitoringDataUploadTrigger {

	/** Returns the folders whose free disk space matters, by purpose: the storage (if on disk) and the temporary files. */
	public static PairList<String, Path> getPathsToCheck(IndexLayer indexLayer) {
		PairList<String, Path> paths = new PairList<>();
		IStorageSystemProvider storage = indexLayer.getRawStorageSystemProvider();
		// The storage folder is added only for the MVStore provider and only when it reports a
		// data folder. Other providers give just the temp entry.
		if (storage instanceof MVStoreStorageSystemProvider) {
			File dataFolder = ((MVStoreStorageSystemProvider) storage).getDataFolder();
			if (dataFolder != null) {
				paths.add("storage", dataFolder.toPath());
			}
		}
		// The temp folder is always present, taken from the JVM's java.io.tmpdir property.
		paths.add("temp", Path.of(System.getProperty("java.io.tmpdir")));
		return paths;
	}

	/** Returns the monitoring data as JSON: version, numbers of projects and users, free disk space and system info. */
	public static String buildMonitoringInfoJson(IndexLayer indexLayer) throws StorageException {
		// A LinkedHashMap keeps the keys in the order they are put.
		Map<String, Object> info = new LinkedHashMap<>();
		info.put("version", EMelnevoVersion.CURRENT_VERSION.toString());
		// Milliseconds since the epoch, taken at the time of the call.
		info.put("timestamp", System.currentTimeMillis());
		info.put("projects", indexLayer.openGlobalIndex(ProjectIndex.class).getAllKeys().size());
		info.put("users", indexLayer.openGlobalIndex(UserIndex.class).getEnabledUserCount());
		Map<String, Long> freeSpace = new LinkedHashMap<>();
		// File.getUsableSpace returns bytes, and 0 for a path that names no partition, such as a
		// missing folder.
		getPathsToCheck(indexLayer).forEach((name, path) -> freeSpace.put(name, path.toFile().getUsableSpace()));
		info.put("freeDiskSpaceBytes", freeSpace);
		Map<String, Map<String, String>> systemInfo = new LinkedHashMap<>();
		for (SystemInfoFragmentBase fragment : indexLayer.openGlobalIndex(SystemInfoIndex.class).getAllValidFragments()) {
			// Fragments with the same process id and caption share one inner map. For example, two
			// "1234 Memory" fragments merge into one group.
			Map<String, String> entries = systemInfo.computeIfAbsent(
					fragment.getProcessId() + " " + fragment.getFragmentCaption(), key -> new LinkedHashMap<>());
			for (SystemInfoEntry entry : fragment.convertToKeyValuePairs()) {
				// Within a group, a later entry with the same name overwrites the earlier value.
				entries.put(entry.getName(), entry.getValue());
			}
		}
		info.put("systemInfo", systemInfo);
		return JsonUtils.serializeToJSON(info);
	}
}
