/*
 * Stores an array of EExtendedResourceType per uniform path and hands it out as an EnumSet.
 */
package org.solmerio.engine.index.resource;

import java.util.Arrays;
import java.util.EnumSet;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;

/** The extended resource types of the files of a project, historized, by uniform path. */
public class ExtendedResourceTypeIndex extends ValueIndexBase<EExtendedResourceType[]> implements IProjectIndex {

	/** Constructor. */
	public ExtendedResourceTypeIndex() {
		super(EExtendedResourceType[].class);
	}

	/** Returns the types of the resource; empty for one without extended types. */
	public EnumSet<EExtendedResourceType> getResourceTypes(String uniformPath) throws StorageException {
		// A fresh set is built on every call and is never null. Duplicates in the stored array
		// collapse, and iteration follows the enum's declaration order, CODE before ARCHITECTURE.
		EnumSet<EExtendedResourceType> types = EnumSet.noneOf(EExtendedResourceType.class);
		EExtendedResourceType[] stored = getValue(uniformPath);
		if (stored != null) {
			types.addAll(Arrays.asList(stored));
		}
		return types;
	}
}
