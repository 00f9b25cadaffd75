/*
 * Records, per uniform path, the type names that file defines, stored as a serialized list in the
 * store "types". getTypeFileLookupMap inverts this into type-to-files by reading every entry,
 * getAllTypeNames builds that whole map only to take its keys, and getTypes reads a single file's
 * list back.
 */
package org.solmerio.engine.index.dependencies;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.StringUtils;

/** The dependency list of a project's code, historized: the (qualified) types that each file defines. */
public class TypeIndex extends IndexBase implements IProjectIndex {

	/** {@inheritDoc} */
	@Override
	public String getIndexName() {
		return "dependencies";
	}

	/** Stores the types that the file defines. */
	public void setTypes(String uniformPath, List<String> types) throws StorageException {
		openStore("types").put(StringUtils.stringToBytes(uniformPath), serializeValue(types));
	}

	/** Removes the types of the file. */
	public void removeTypes(String uniformPath) throws StorageException {
		openStore("types").remove(StringUtils.stringToBytes(uniformPath));
	}

	/** Returns the files that define each type. */
	public ListMap<String, String> getTypeFileLookupMap() throws StorageException {
		ListMap<String, String> result = new ListMap<>();
		List<StorageException> failures = new ArrayList<>();
		openStore("types").scan(new byte[0], (key, value) -> {
			try {
				// Each file is added under every type it defines, so a type defined in several
				// files lists them all. Example: a/A.java defining [x.A, x.B] and b/A.java
				// defining [x.A] give x.A to both files and x.B to a/A.java.
				for (String type : deserializeValue(value, String[].class)) {
					result.add(type, StringUtils.bytesToString(key));
				}
			} catch (StorageException e) {
				failures.add(e);
			}
		});
		if (!failures.isEmpty()) {
			// As with the callback's other failures, the first collected exception is rethrown
			// after the whole scan.
			throw failures.get(0);
		}
		return result;
	}

	/** Returns the names of all types. */
	public Set<String> getAllTypeNames() throws StorageException {
		// The TreeSet sorts the names and removes nothing, as the map keys are already unique.
		return new TreeSet<>(getTypeFileLookupMap().getKeys());
	}

	/** Returns the types that the file defines, empty if there are none. */
	public List<String> getTypes(String uniformPath) throws StorageException {
		byte[] value = openStore("types").get(StringUtils.stringToBytes(uniformPath));
		if (value == null) {
			return List.of();
		}
		// Arrays.asList gives a fixed-size list, and the empty case an immutable one, so callers
		// cannot add to either.
		return Arrays.asList(deserializeValue(value, String[].class));
	}
}
