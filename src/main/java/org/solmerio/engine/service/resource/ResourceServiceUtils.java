/*
 * Gives resource services the project indexes for a uniform path at a point in history, all
 * through the storage system's openProjectIndex. It also derives a few answers that depend on the
 * path: which metric directory index and schema apply, and which code path stands behind an
 * architecture element.
 */
package org.solmerio.engine.service.resource;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** Opens the indexes that the resource services read. */
public class ResourceServiceUtils {

	/** Opens the container index that holds the path, as of the history access option. */
	public static ContainerIndex openContainerIndex(String uniformPath, SchemaAwareStorageSystem storageSystem,
			HistoryAccessOption historyAccessOption) throws StorageException {
		return storageSystem.openProjectIndex(ContainerIndex.class, historyAccessOption);
	}

	/**
	 * Opens the metric directory index that holds the path, as of the history access option: non-code paths have one
	 * of their own.
	 */
	public static MetricDirectoryIndex openMetricDirectoryIndex(String uniformPath,
			SchemaAwareStorageSystem storageSystem, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// The path string is converted to a UniformPath only to learn its type.
		UniformPath.EType type = UniformPathCompatibilityUtil.convert(uniformPath).getType();
		// Non-code paths use an index named by their type's prefix, while all other paths share
		// the index named METRICS_DIR_NAME. So two code paths read the same index, and a non-code
		// path reads a separate one.
		return storageSystem.openProjectIndex(MetricDirectoryIndex.class, type == UniformPath.EType.NON_CODE
				? type.getPrefix() : MetricDirectoryIndex.METRICS_DIR_NAME, historyAccessOption);
	}

	/** Opens the metric index that holds the path, as of the history access option. */
	public static MetricDirectoryIndex openMetricDirectoryIndex(UniformPath uniformPath,
			CommitResolvingStorageSystem storageSystem, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// Converts the path to its string form and delegates, so both overloads pick the index the
		// same way. The commit-resolving storage system is accepted where the string overload
		// expects a schema-aware one.
		return openMetricDirectoryIndex(uniformPath.toString(), storageSystem, historyAccessOption);
	}

	/**
	 * Returns the metric schema of the metrics of the path as of the access option; the project keeps one schema
	 * without history, so this is the current one.
	 */
	public static MetricDirectorySchema getMetricDirectorySchema(String uniformPath,
			CommitResolvingStorageSystem storageSystem, HistoryAccessOption historyAccessOption) throws StorageException {
		// Delegates to the overload without history, so every access option yields the same
		// current schema.
		return getMetricDirectorySchema(uniformPath, storageSystem);
	}

	/**
	 * Returns the metric schema of the metrics of the path; a project without metrics, and a non-code path (whose
	 * values are no schema metrics), have an empty one.
	 */
	public static MetricDirectorySchema getMetricDirectorySchema(String uniformPath,
			CommitResolvingStorageSystem storageSystem) throws StorageException {
		// Reads the public schema from the schema index opened under the fixed METRIC_SCHEMA_NAME.
		MetricDirectorySchema schema = storageSystem
				.openProjectIndex(MetricSchemaIndex.class, MetricSchemaIndex.METRIC_SCHEMA_NAME, null).getPublicSchema();
		// Both cases yield a new empty schema rather than null, so callers can iterate it without
		// a check. For example, a non-code path gets an empty schema even when the project has
		// metrics.
		if (schema == null || UniformPathCompatibilityUtil.convert(uniformPath).getType() == UniformPath.EType.NON_CODE) {
			return new MetricDirectorySchema(List.of());
		}
		return schema;
	}

	/**
	 * Returns the path of the code that holds the data of the path: the path itself, or for an element of an
	 * architecture the one code path mapped to it; empty if there is not exactly one.
	 */
	public static Optional<String> resolveUniqueArchitectureElementPath(String uniformPath,
			MetricsToArchitectureMetricsMappingIndex mappingIndex) throws StorageException {
		// A path that is not an architecture path is returned as it stands, without consulting the
		// mapping index.
		if (!UniformPathCompatibilityUtil.convert(uniformPath).isArchitecturePath()) {
			return Optional.of(uniformPath);
		}
		String[] mappedPaths = mappingIndex.getValue(uniformPath);
		// Having no mapping and having an ambiguous one both give empty. For example, two mapped
		// paths return empty, while exactly one returns that path.
		if (mappedPaths == null || mappedPaths.length != 1) {
			return Optional.empty();
		}
		return Optional.of(mappedPaths[0]);
	}

	/** Opens the content index (the files' text and language) that holds the path, as of the history access option. */
	public static TokenElementIndex openContentIndex(String uniformPath, HistoryAccessOption historyAccessOption,
			CommitResolvingStorageSystem storageSystem) throws StorageException {
		return storageSystem.openProjectIndex(TokenElementIndex.class, "content", historyAccessOption);
	}
}
