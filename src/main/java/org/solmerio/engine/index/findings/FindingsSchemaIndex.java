/*
 * Holds the project's finding type descriptions through the value index base, and beside them a
 * single schema map in the separate store "schema" under the fixed key SCHEMA_KEY. The schema is
 * written whole by setFindingsSchema and read whole by getFindingsSchema.
 */
package org.solmerio.engine.index.findings;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The finding types of a project, by type id ("group/name"), and its findings schema: the analysis groups of its
 * findings by quality indicator.
 */
public class FindingsSchemaIndex extends ValueIndexBase<FindingTypeDescription> implements IProjectIndex {

	/** The key of the schema in its store. */
	private static final byte[] SCHEMA_KEY = StringUtils.stringToBytes("schema");

	/** Constructor. */
	public FindingsSchemaIndex() {
		super(FindingTypeDescription.class);
	}

	/** Returns the analysis groups by quality indicator; empty if none is stored. */
	@SuppressWarnings("unchecked")
	public Map<String, List<String>> getFindingsSchema() throws StorageException {
		byte[] value = openStore("schema").get(SCHEMA_KEY);
		if (value == null) {
			// A new empty map is returned, so callers may fill it without touching the store.
			return new LinkedHashMap<>();
		}
		// The map is read as a raw LinkedHashMap; its keys and lists are whatever Jackson
		// produces, and the cast to String lists is not checked.
		return deserializeValue(value, LinkedHashMap.class);
	}

	/** Stores the analysis groups by quality indicator. */
	public void setFindingsSchema(Map<String, List<String>> schema) throws StorageException {
		openStore("schema").put(SCHEMA_KEY, serializeValue(schema));
	}
}
