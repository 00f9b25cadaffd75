package org.solmerio.engine.persistence.index;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** Holds single values of a project, one per class, keyed by the class name. */
public class MetaIndex extends IndexBase implements IProjectIndex {

	/** Returns the value stored for the class, or null. */
	public <T> T getValue(Class<T> type) throws StorageException {
		byte[] value = openStore("values").get(StringUtils.stringToBytes(type.getName()));
		if (value == null) {
			return null;
		}
		return deserializeValue(value, type);
	}

	/** Stores the value for the class. */
	public <T> void setValue(T value, Class<T> type) throws StorageException {
		openStore("values").put(StringUtils.stringToBytes(type.getName()), serializeValue(value));
	}
}
