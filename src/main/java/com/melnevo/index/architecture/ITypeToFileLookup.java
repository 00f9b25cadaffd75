/*
 * Maps an architecture element to the files it lives in, choosing the mapping once from whether
 * the architecture is file based.
 */
package com.melnevo.index.architecture;

import java.util.List;

import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.lib.commons.collections.ListMap;

/** Finds the files of the elements of an architecture: a file is its own file, a type the files defining it. */
@FunctionalInterface
public interface ITypeToFileLookup {

	/** Returns the files of the element, empty if there are none. */
	List<String> getFiles(String element);

	/** Returns the lookup for the elements of the architecture. */
	static ITypeToFileLookup create(ArchitectureDefinition architecture, ListMap<String, String> typeToFilesLookup) {
		if (architecture.isFileBased()) {
			// In a file-based architecture each element already is a file, so the result is a
			// one-element list of the element itself.
			return List::of;
		}
		return type -> {
			List<String> files = typeToFilesLookup.getCollection(type);
			// A type missing from the map gives an empty list rather than null.
			if (files == null) {
				return List.of();
			}
			return files;
		};
	}
}
