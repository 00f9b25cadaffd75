/*
 * Keeps per-path metric entries in the store "entries" and a schema in the store "schema". Without
 * a discriminator, or with "metrics-dir", each written entry is wrapped together with the metric
 * names of MetricSchemaIndex's current schema. Each read maps the stored values back onto the
 * names of the schema that is current at read time, so a value follows its metric by name when the
 * schema is reordered. With any other discriminator, entries are stored and read as plain
 * MetricDirectoryEntry objects. getMetricNames runs on every read and write, so the schema index
 * is opened on each call.
 */
package org.solmerio.engine.index.resource.metrics;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The metrics of a project, historized: the values of each file and folder, and the schema that names them. The
 * values of a code path are stored with the names of the metrics of the project's schema and read in the order of
 * its current schema, so that each metric keeps its values when the schema changes.
 */
public class MetricDirectoryIndex extends IndexBase implements IProjectIndex, IProjectIndexWithDynamicName {

	/** The name under which the services open the project's metric index; it is the same index as without name. */
	public static final String METRICS_DIR_NAME = "metrics-dir";

	/** The key of the schema. */
	private static final byte[] SCHEMA_KEY = StringUtils.stringToBytes("schema");

	/** Returns the entry of the path, or null. */
	public MetricDirectoryEntry getValue(String uniformPath) throws StorageException {
		byte[] value = openStore("entries").get(StringUtils.stringToBytes(uniformPath));
		if (value == null) {
			return null;
		}
		// A write and a later read under the same discriminator always agree on whether the
		// StoredEntry wrapper is present, because both ask getMetricNames.
		return read(value, getMetricNames());
	}

	/** Returns the entries at the paths or below them, by path in path order. */
	public PairList<String, MetricDirectoryEntry> getEntriesStartingWith(List<String> uniformPaths)
			throws StorageException {
		// A TreeMap orders the result by path and merges keys reached from overlapping inputs, so
		// passing both "src" and "src/a" yields each entry once.
		Map<String, byte[]> entries = new TreeMap<>();
		for (String uniformPath : uniformPaths) {
			openStore("entries").scan(StringUtils.stringToBytes(uniformPath), (key, value) -> {
				String path = StringUtils.bytesToString(key);
				// Keeps only the path itself or keys below it on a "/" boundary: for "src", the
				// keys "src" and "src/A.java" pass and "srcx/B.java" does not. An empty path keeps
				// every scanned key.
				if (uniformPath.isEmpty() || path.equals(uniformPath) || path.startsWith(uniformPath + "/")) {
					entries.put(path, value);
				}
			});
		}
		PairList<String, MetricDirectoryEntry> result = new PairList<>();
		List<String> metricNames = getMetricNames();
		for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
			result.add(entry.getKey(), read(entry.getValue(), metricNames));
		}
		return result;
	}

	/** Returns the entries of the path and the paths that start with it, by path. */
	public PairList<String, MetricDirectoryEntry> getEntriesStartingWith(String uniformPath) throws StorageException {
		List<byte[][]> raw = new ArrayList<>();
		// Every key that the store's scan returns for the byte prefix is kept. The raw values are
		// collected first, so the schema names are looked up once for all of them.
		openStore("entries").scan(StringUtils.stringToBytes(uniformPath), (key, value) -> raw.add(new byte[][] { key, value }));
		PairList<String, MetricDirectoryEntry> entries = new PairList<>();
		List<String> metricNames = getMetricNames();
		for (byte[][] entry : raw) {
			entries.add(StringUtils.bytesToString(entry[0]), read(entry[1], metricNames));
		}
		return entries;
	}

	/** Returns the paths that start with the path (itself included), sorted. */
	public List<String> getKeysStartingWith(String uniformPath) throws StorageException {
		List<String> keys = new ArrayList<>();
		openStore("entries").scan(StringUtils.stringToBytes(uniformPath), (key, value) -> keys.add(StringUtils.bytesToString(key)));
		return keys;
	}

	/** Stores the entry. */
	public void setValue(MetricDirectoryEntry entry) throws StorageException {
		List<String> metricNames = getMetricNames();
		// When getMetricNames returns names, the entry is stored together with them, so a later
		// read can match values by name.
		openStore("entries").put(StringUtils.stringToBytes(entry.getUniformPath()),
				serializeValue(metricNames == null ? entry : new StoredEntry(entry, metricNames)));
	}

	/**
	 * Returns the names of the metrics of the project's schema, in its order; null for the non-code paths, whose
	 * values are no schema metrics.
	 */
	private List<String> getMetricNames() throws StorageException {
		// Only a null discriminator or "metrics-dir" reaches the schema; any other discriminator
		// returns null, which turns off the by-name mapping in read and setValue.
		if (discriminator != null && !METRICS_DIR_NAME.equals(discriminator)) {
			return null;
		}
		// The schema is read with includeHidden true; before the first analysis it is empty, so
		// the name list is empty.
		return storageSystem.openProjectIndex(MetricSchemaIndex.class, MetricSchemaIndex.METRIC_SCHEMA_NAME, null)
				.getSchema(true).getEntries().stream().map(MetricDirectorySchemaEntry::getName).toList();
	}

	/**
	 * Reads a stored entry; with the metric names, its values are those of the names, in their order, and null where
	 * it has none.
	 */
	private MetricDirectoryEntry read(byte[] value, List<String> metricNames) throws StorageException {
		if (metricNames == null) {
			return deserializeValue(value, MetricDirectoryEntry.class);
		}
		StoredEntry stored = deserializeValue(value, StoredEntry.class);
		Object[] values = new Object[metricNames.size()];
		// Position i takes the value stored under the name at position i of the current schema.
		// With stored names [a, b] and values [1, 2], read against current names [b, c], indexOf
		// gives 1 for b, so value 2 comes first, and -1 for c.
		for (int i = 0; i < values.length; i++) {
			values[i] = stored.entry.getValue(stored.metricNames.indexOf(metricNames.get(i)));
		}
		return stored.entry.withValues(values);
	}

	/** Removes the entry of the path. */
	public void removeValue(String uniformPath) throws StorageException {
		openStore("entries").remove(StringUtils.stringToBytes(uniformPath));
	}

	/** Returns the schema that users see, or null before the first analysis. */
	public MetricDirectorySchema getPublicSchema() throws StorageException {
		byte[] value = openStore("schema").get(SCHEMA_KEY);
		if (value == null) {
			return null;
		}
		return deserializeValue(value, MetricDirectorySchema.class);
	}

	/** Stores the schema. */
	public void setSchema(MetricDirectorySchema schema) throws StorageException {
		openStore("schema").put(SCHEMA_KEY, serializeValue(schema));
	}

	/** {@inheritDoc} */
	@Override
	public String getIndexName() {
		// Under "metrics-dir" the plain class name is used, so the store names match those of the
		// index opened without a name; other discriminators take the base class's name.
		if (METRICS_DIR_NAME.equals(discriminator)) {
			return getClass().getSimpleName();
		}
		return super.getIndexName();
	}

	/** An entry as stored, with the names of the metrics of its values. */
	private static class StoredEntry {

		/** The entry. */
		@JsonProperty("entry")
		private final MetricDirectoryEntry entry;

		/** The names of the metrics of the entry's values, in their order. */
		@JsonProperty("metricNames")
		private final List<String> metricNames;

		/** Constructor. */
		@JsonCreator
		public StoredEntry(@JsonProperty("entry") MetricDirectoryEntry entry,
				@JsonProperty("metricNames") List<String> metricNames) {
			this.entry = entry;
			this.metricNames = metricNames;
		}
	}
}
