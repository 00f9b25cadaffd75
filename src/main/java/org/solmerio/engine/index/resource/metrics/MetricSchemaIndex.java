/*
 * Keeps the project's one metric schema and, under a second key of the same store, the metric
 * partition name of each schema position. getMetricSources joins the two by position: a position
 * with a stored partition name becomes an IndexMetricSource, and every other position becomes
 * ANALYSIS_SOURCE. Both keys live in the store named after the index plus ".schema".
 */
package org.solmerio.engine.index.resource.metrics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** The metric schema of a project: the metrics, in the order of the values of the metric directory entries. */
public class MetricSchemaIndex extends IndexBase implements IProjectIndexWithDynamicName {

	/** The name under which the project's metric schema is kept. */
	public static final String METRIC_SCHEMA_NAME = "metric-schema";

	/** The key of the schema. */
	private static final byte[] SCHEMA_KEY = StringUtils.stringToBytes("schema");

	/** The key of the metric partitions of the schema's metrics. */
	private static final byte[] PARTITIONS_KEY = StringUtils.stringToBytes("partitions");

	/** The source of the metrics that the analysis computes. */
	private static final IMetricSource ANALYSIS_SOURCE = new IMetricSource() {
		// The analysis itself.
	};

	/** Returns the schema that users see, or null before the first analysis. */
	public MetricDirectorySchema getPublicSchema() throws StorageException {
		byte[] value = openSchemaStore().get(SCHEMA_KEY);
		if (value == null) {
			return null;
		}
		return deserializeValue(value, MetricDirectorySchema.class);
	}

	/** Stores the schema. */
	public void setSchema(MetricDirectorySchema schema) throws StorageException {
		openSchemaStore().put(SCHEMA_KEY, serializeValue(schema));
	}

	/**
	 * Returns the schema, or an empty one before the first analysis. All metrics of the schema are visible, so with
	 * or without the hidden ones it is the same.
	 */
	public MetricDirectorySchema getSchema(boolean includeHidden) throws StorageException {
		MetricDirectorySchema schema = getPublicSchema();
		if (schema == null) {
			// An empty schema instead of null means that getMetricSources and MetricDirectoryIndex
			// simply see zero metrics before any schema exists.
			return new MetricDirectorySchema(Collections.emptyList());
		}
		return schema;
	}

	/** Stores the schema with the metric partition of each metric, null for those the analysis computes. */
	public void setSchema(MetricDirectorySchema schema, List<String> metricPartitions) throws StorageException {
		setSchema(schema);
		// The partitions are written after the schema, as an array whose positions line up with
		// the schema's entries.
		openSchemaStore().put(PARTITIONS_KEY, serializeValue(metricPartitions.toArray(new String[0])));
	}

	/** Returns the source of each metric of the schema, in its order. */
	public List<IMetricSource> getMetricSources() throws StorageException {
		byte[] value = openSchemaStore().get(PARTITIONS_KEY);
		List<String> partitions = new ArrayList<>();
		if (value != null) {
			partitions.addAll(Arrays.asList(deserializeValue(value, String[].class)));
		}
		List<IMetricSource> sources = new ArrayList<>();
		// The loop runs over the schema's length, not the partitions': with 3 metrics and stored
		// partitions [null, "ext"], the result is [analysis, IndexMetricSource("ext"), analysis],
		// and any partitions beyond the schema's length are ignored.
		for (int i = 0; i < getSchema(true).getEntries().size(); i++) {
			if (i < partitions.size() && partitions.get(i) != null) {
				sources.add(new IndexMetricSource(partitions.get(i)));
			} else {
				// ANALYSIS_SOURCE is a single shared instance, so every analysis-computed position
				// holds the same object.
				sources.add(ANALYSIS_SOURCE);
			}
		}
		return sources;
	}

	/** Opens the store of the schema; the project has one schema, kept without history, whatever the access option. */
	private IStore openSchemaStore() throws StorageException {
		// The schema, the partitions and every reader reach the same store through this one name,
		// so the two keys always stay side by side.
		return storageSystem.openStore(getIndexName() + ".schema", null);
	}
}
