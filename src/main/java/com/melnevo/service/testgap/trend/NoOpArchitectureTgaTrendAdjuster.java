/*
 * Passes methods and files through unchanged, returning the very collections it received, and
 * never invalidates anything. The trend therefore keeps all code below its path.
 */
package com.melnevo.service.testgap.trend;

import java.util.List;
import java.util.Set;

import com.melnevo.index.testgap.MethodLocation;

/** The adjuster of a trend for a source path: all methods and files below it belong to the requested code. */
public class NoOpArchitectureTgaTrendAdjuster implements IArchitectureTgaTrendAdjuster {

	/** {@inheritDoc} */
	@Override
	public Set<MethodLocation> filterTouchedMethodsThatNeedNoUpdate(Set<MethodLocation> methods) {
		// A caller that modifies the returned set modifies its own input.
		return methods;
	}

	/** {@inheritDoc} */
	@Override
	public List<String> adjustFilesThatNeedToBeRecalculated(List<String> files) {
		return files;
	}

	/** {@inheritDoc} */
	@Override
	public void invalidateFilesRemovedFromTheArchitecture() {
		// Nothing belongs to an architecture.
	}
}
