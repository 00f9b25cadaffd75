/*
 * Implements the storage system and its optional capabilities over one H2 MVStore, kept in a file
 * in the data folder or in memory when no folder is given. Each named store is an MVMap from
 * string keys to byte arrays, wrapped by MVMapStore, which turns byte keys into ISO-8859-1 strings
 * and reports every operation to DetailedStorageProfiler. Maintenance, compaction and snapshots
 * first commit pending changes. Compaction and snapshots need the file store, so getCapability
 * hides them for an in-memory storage.
 */
package org.solmerio.engine.persistence.store.mvstore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.zip.ZipOutputStream;

import org.h2.mvstore.Cursor;
import org.h2.mvstore.MVMap;
import org.h2.mvstore.MVStore;
import org.h2.mvstore.MVStoreException;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.profiler.DetailedStorageProfiler;
import org.solmerio.engine.persistence.store.profiler.DetailedStorageProfiler.EStoreOperation;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.ICompactionCapability;
import org.solmerio.engine.persistence.store.capability.IPeriodicMaintenanceCapability;
import org.solmerio.engine.persistence.store.capability.IStorageInfoCapability;
import org.solmerio.engine.persistence.store.capability.ISnapshotBackupCapability;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Storage over H2's MVStore: one file in the data folder, or memory only if no folder is given.
 * Each store is one map. Keys are kept as ISO-8859-1 strings, so they sort like unsigned bytes.
 */
public class MVStoreStorageSystemProvider
		implements IStorageSystemProvider, IPeriodicMaintenanceCapability, ICompactionCapability, IStorageInfoCapability,
		ISnapshotBackupCapability {

	/** The name of the file in the data folder. */
	public static final String FILE_NAME = "storage.mv";

	/** The MVStore. */
	private final MVStore mvStore;

	/** Opens the storage in the given folder, or in memory if the folder is null. */
	public MVStoreStorageSystemProvider(File dataFolder) throws StorageException {
		MVStore.Builder builder = new MVStore.Builder();
		if (dataFolder != null) {
			// An existing folder is used as it is; otherwise the folder and any missing parents
			// are created, and if that fails nothing is opened.
			if (!dataFolder.isDirectory() && !dataFolder.mkdirs()) {
				throw new StorageException("Could not create the data folder " + dataFolder);
			}
			builder.fileName(new File(dataFolder, FILE_NAME).getPath());
		}
		// With no file name set, the builder opens an in-memory store that has no file store, and
		// the capability methods check for this.
		try {
			mvStore = builder.open();
		} catch (MVStoreException e) {
			throw new StorageException("Could not open the storage in " + dataFolder + ": " + e.getMessage(), e);
		}
	}

	/** Returns the folder of the storage file, or null if the storage is in memory. */
	public File getDataFolder() {
		if (mvStore.getFileStore() == null) {
			return null;
		}
		return new File(mvStore.getFileStore().getFileName()).getAbsoluteFile().getParentFile();
	}

	@Override
	public IStore openStore(String name) {
		// openMap creates the map when none of that name exists, so opening a store also creates
		// it.
		return new MVMapStore(name, mvStore.openMap(name));
	}

	@Override
	public List<String> getStoreNames(String prefix) {
		List<String> result = new ArrayList<>();
		for (String name : mvStore.getMapNames()) {
			// An empty prefix matches every map name.
			if (name.startsWith(prefix)) {
				result.add(name);
			}
		}
		return result;
	}

	@Override
	public void removeStore(String name) {
		mvStore.removeMap(name);
	}

	@Override
	public void copyStore(String name, String targetName) {
		// Entries already in the target stay unless the source holds the same key, which
		// overwrites them.
		mvStore.<String, byte[]>openMap(targetName).putAll(mvStore.openMap(name));
	}

	@Override
	public void performMaintenance(ILogger logger) {
		// The commit comes first so compaction works on the saved state; an in-memory storage only
		// commits. The compaction gets 1000 ms here, against 60,000 ms in compact, so the periodic
		// call stays short.
		mvStore.commit();
		if (mvStore.getFileStore() != null) {
			mvStore.compactFile(1000);
			logger.info("Compacted the storage file " + mvStore.getFileStore().getFileName());
		}
	}

	/** {@inheritDoc} Compaction and snapshots need a file: a storage in memory has none. */
	@Override
	public <T> Optional<T> getCapability(Class<T> capabilityClass) {
		if ((capabilityClass == ICompactionCapability.class || capabilityClass == ISnapshotBackupCapability.class)
				&& mvStore.getFileStore() == null) {
			return Optional.empty();
		}
		return IStorageSystemProvider.super.getCapability(capabilityClass);
	}

	/** {@inheritDoc} */
	@Override
	public void compact(ILogger logger) {
		// Needs the file store, which is null in memory, so it relies on getCapability withholding
		// this capability there. The size is taken before the commit, so the log shows the effect
		// of both steps.
		long before = mvStore.getFileStore().size();
		mvStore.commit();
		mvStore.compactFile(60_000);
		logger.info("Compacted the storage file " + mvStore.getFileStore().getFileName() + " from " + before
				+ " to " + mvStore.getFileStore().size() + " bytes");
	}

	/** {@inheritDoc} */
	@Override
	public String getStorageInfo() {
		StringBuilder info = new StringBuilder();
		info.append("Storage: H2 MVStore ").append(org.h2.engine.Constants.FULL_VERSION).append('\n');
		if (mvStore.getFileStore() == null) {
			info.append("File: none (in memory)\n");
		} else {
			info.append("File: ").append(mvStore.getFileStore().getFileName()).append('\n');
			info.append("File size: ").append(mvStore.getFileStore().size()).append(" bytes\n");
			info.append("Fill rate: ").append(mvStore.getFillRate()).append(" %\n");
		}
		info.append("Stores: ").append(mvStore.getMapNames().size()).append('\n');
		info.append("Current version: ").append(mvStore.getCurrentVersion()).append('\n');
		info.append("Unsaved memory: ").append(mvStore.getUnsavedMemory()).append(" bytes\n");
		return info.toString();
	}

	/** {@inheritDoc} */
	@Override
	public void createSnapshotBackup(File target, ILogger logger) throws StorageException {
		// The commit comes first so the backup holds every change made up to this call.
		mvStore.commit();
		// The stream is closed, finishing the ZIP archive, even when the backup throws.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(target))) {
			mvStore.getFileStore().backup(zip);
		} catch (IOException e) {
			throw new StorageException("Could not write the storage snapshot to " + target + ": " + e.getMessage(), e);
		}
		logger.info("Wrote a snapshot of the storage file " + mvStore.getFileStore().getFileName() + " to " + target);
	}

	@Override
	public void close() {
		// The check lets close be called more than once.
		if (!mvStore.isClosed()) {
			mvStore.close();
		}
	}

	/** Converts a key to the map's string form. */
	private static String toMapKey(byte[] key) {
		// ISO-8859-1 maps each byte to one char from 0 to 255 and back without loss. Keys
		// therefore round-trip exactly, and string order equals unsigned byte order, which scan
		// relies on.
		return new String(key, StandardCharsets.ISO_8859_1);
	}

	/** A store backed by one map. */
	private static class MVMapStore implements IStore {

		/** The map. */
		private final MVMap<String, byte[]> map;

		/** The name of the store, for the profiler. */
		private final String name;

		/** Constructor. */
		private MVMapStore(String name, MVMap<String, byte[]> map) {
			this.name = name;
			this.map = map;
		}

		@Override
		public byte[] get(byte[] key) {
			long start = System.nanoTime();
			byte[] value = map.get(toMapKey(key));
			// A missing key is recorded with 0 value bytes.
			DetailedStorageProfiler.record(name, EStoreOperation.GET, 1, key.length, value == null ? 0 : value.length,
					start);
			return value;
		}

		@Override
		public void put(byte[] key, byte[] value) {
			long start = System.nanoTime();
			map.put(toMapKey(key), value);
			DetailedStorageProfiler.record(name, EStoreOperation.PUT, 1, key.length, value.length, start);
		}

		@Override
		public void remove(byte[] key) {
			long start = System.nanoTime();
			map.remove(toMapKey(key));
			DetailedStorageProfiler.record(name, EStoreOperation.REMOVE, 1, key.length, 0, start);
		}

		@Override
		public void scan(byte[] prefix, IKeyValueCallback callback) {
			long start = System.nanoTime();
			int keys = 0;
			long valueBytes = 0;
			String mapPrefix = toMapKey(prefix);
			// The cursor starts at the first key not smaller than the prefix. Keys with the prefix
			// follow one another in sorted order, so the first key without it ends the scan. An
			// empty prefix visits the whole map.
			Cursor<String, byte[]> cursor = map.cursor(mapPrefix);
			while (cursor.hasNext()) {
				String key = cursor.next();
				if (!key.startsWith(mapPrefix)) {
					break;
				}
				callback.callback(key.getBytes(StandardCharsets.ISO_8859_1), cursor.getValue());
				keys++;
				valueBytes += cursor.getValue().length;
			}
			// One record per scan: keys counts the entries delivered, and the key bytes are the
			// prefix length.
			DetailedStorageProfiler.record(name, EStoreOperation.SCAN, keys, prefix.length, valueBytes, start);
		}
	}
}
