package org.solmerio.engine.index.resource.metrics;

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

	/** Opens the store of the schema; the project has one schema, kept without history, whatever the access option. */
	private IStore openSchemaStore() throws StorageException {
		return storageSystem.openStore(getIndexName() + ".schema", null);
	}
}
