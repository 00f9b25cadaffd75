package com.melnevo.service.testgap.trend;

import java.util.List;
import java.util.Set;

import com.melnevo.index.testgap.MethodLocation;

import org.solmerio.engine.persistence.store.StorageException;

/** Restricts the updates of a test gap trend to the code of the requested architecture element, if any. */
public interface IArchitectureTgaTrendAdjuster {

	/** Returns the newly covered methods that belong to the requested code. */
	Set<MethodLocation> filterTouchedMethodsThatNeedNoUpdate(Set<MethodLocation> methods);

	/** Returns the changed files that belong to the requested code. */
	List<String> adjustFilesThatNeedToBeRecalculated(List<String> files) throws StorageException;

	/** Removes the files from the trend's data that no longer belong to the requested code. */
	void invalidateFilesRemovedFromTheArchitecture();
}
