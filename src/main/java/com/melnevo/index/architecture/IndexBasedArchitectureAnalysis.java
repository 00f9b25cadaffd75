/*
 * Turns the stored type dependencies into the scope that the architecture annotater checks. The
 * scope is a sorted map from each element to the elements it uses, with each use located in a
 * file. Type scopes are keyed by type name. File scopes are keyed by the depending type's file,
 * and their targets are resolved through a type-to-files map.
 */
package com.melnevo.index.architecture;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.index.dependencies.TypeDependencyIndex.TypeDependencies;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Builds the scope of an architecture assessment from the type dependencies of a project: for each element (type
 * or file), the elements it depends on, each with the locations (files) of the dependency.
 */
public class IndexBasedArchitectureAnalysis {

	/** Returns the dependencies of each type on other types, located in the file of the depending type. */
	public static Map<String, ListMap<String, ElementLocation>> buildTypeBasedScope(
			TypeDependencyIndex typeDependencyIndex) throws StorageException {
		Map<String, ListMap<String, ElementLocation>> scope = new TreeMap<>();
		for (Map.Entry<String, TypeDependencies> entry : typeDependencyIndex.getAllDependencies().entrySet()) {
			// Every type gets an entry even when it has no dependencies, so it still appears in
			// the scope.
			ListMap<String, ElementLocation> dependencies = scope.computeIfAbsent(entry.getKey(),
					key -> new ListMap<>());
			for (String target : entry.getValue().getDependencies()) {
				dependencies.add(target, new ElementLocation(entry.getValue().getUniformPath()));
			}
		}
		return scope;
	}

	/**
	 * Returns the dependencies of each file on other files: a file depends on the files that define the types its
	 * types use.
	 */
	public static Map<String, ListMap<String, ElementLocation>> buildFileBasedScope(
			TypeDependencyIndex typeDependencyIndex, ListMap<String, String> typeToFilesLookup)
			throws StorageException {
		Map<String, ListMap<String, ElementLocation>> scope = new TreeMap<>();
		for (TypeDependencies typeDependencies : typeDependencyIndex.getAllDependencies().values()) {
			String file = typeDependencies.getUniformPath();
			// Several types in one file share that file's entry, so their dependencies are merged.
			ListMap<String, ElementLocation> dependencies = scope.computeIfAbsent(file, key -> new ListMap<>());
			for (String target : typeDependencies.getDependencies()) {
				List<String> targetFiles = typeToFilesLookup.getCollection(target);
				// Targets for which the lookup knows no file are dropped.
				if (targetFiles == null) {
					continue;
				}
				for (String targetFile : targetFiles) {
					// Dependencies within the same file are left out. For example, type A in
					// A.java using B, which is defined in both B.java and A.java, yields only
					// B.java, located in A.java.
					if (!targetFile.equals(file)) {
						dependencies.add(targetFile, new ElementLocation(file));
					}
				}
			}
		}
		return scope;
	}
}
