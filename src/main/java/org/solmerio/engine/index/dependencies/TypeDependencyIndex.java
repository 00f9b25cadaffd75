/*
 * Keeps, per type name, the file a type lives in and the types it uses, as Jackson-serialized
 * values in the store "entries" keyed by the type name's bytes. setDependencies overwrites a
 * type's record, removeDependencies drops it, and getAllDependencies reads every record back into
 * a map sorted by type name. TypeDependencies is the stored value, built by Jackson through its
 * annotated constructor.
 */
package org.solmerio.engine.index.dependencies;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** The type dependencies of a project's code, historized: for each type, the file it is in and the types it uses. */
public class TypeDependencyIndex extends IndexBase implements IProjectIndex {

	/** {@inheritDoc} */
	@Override
	public String getIndexName() {
		return "type-dependencies";
	}

	/** Stores the dependencies of the type. */
	public void setDependencies(String type, TypeDependencies dependencies) throws StorageException {
		// Writing a type again replaces its earlier record.
		openStore("entries").put(StringUtils.stringToBytes(type), serializeValue(dependencies));
	}

	/** Removes the dependencies of the type. */
	public void removeDependencies(String type) throws StorageException {
		openStore("entries").remove(StringUtils.stringToBytes(type));
	}

	/** Returns the dependencies of all types by type name. */
	public Map<String, TypeDependencies> getAllDependencies() throws StorageException {
		Map<String, TypeDependencies> result = new TreeMap<>();
		// The scan callback cannot throw the checked StorageException, so failures are collected
		// and the first is rethrown once the scan is over; entries after a failure are still read,
		// but their result is discarded.
		List<StorageException> failures = new ArrayList<>();
		openStore("entries").scan(new byte[0], (key, value) -> {
			try {
				result.put(StringUtils.bytesToString(key), deserializeValue(value, TypeDependencies.class));
			} catch (StorageException e) {
				failures.add(e);
			}
		});
		if (!failures.isEmpty()) {
			throw failures.get(0);
		}
		return result;
	}

	/** The file a type is in and the types it uses. */
	public static class TypeDependencies {

		/** The uniform path of the file. */
		@JsonProperty("uniformPath")
		private final String uniformPath;

		/** The names of the types used. */
		@JsonProperty("dependencies")
		private final List<String> dependencies;

		/** Constructor. */
		@JsonCreator
		public TypeDependencies(@JsonProperty("uniformPath") String uniformPath,
				@JsonProperty("dependencies") List<String> dependencies) {
			this.uniformPath = uniformPath;
			// The list is kept as given, without a copy or null check.
			this.dependencies = dependencies;
		}

		/** Returns the uniform path of the file. */
		public String getUniformPath() {
			return uniformPath;
		}

		/** Returns the names of the types used. */
		public List<String> getDependencies() {
			return dependencies;
		}
	}
}
