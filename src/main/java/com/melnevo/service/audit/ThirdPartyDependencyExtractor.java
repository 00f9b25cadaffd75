package com.melnevo.service.audit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.index.dependencies.DependencyListIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Used to handle third-party dependencies.
 */
public class ThirdPartyDependencyExtractor {

	/**
	 * The initial string of the dependency that the caller is looking for. This
	 * can be {@code null} to match any dependency.
	 */
	private String dependencySearchString;
	/**
	 * The index of the project used to later query.
	 */
	private DependencyListIndex dependencyIndex;
	/**
	 * The maximum package depth to which dependencies are cropped, or -1 for
	 * no cropping.
	 */
	private int maxPackageDepth;

	/**
	 * All elements accessible in the content index.
	 */
	private Set<String> contentIndexKeys;

	/**
	 * Constructor.
	 *
	 * @param dependencySearchString If we want dependencies to package _com
	 *                               this is the string the caller should enter.
	 * @param maxPackageDepth        If the dependencies are too detailed this
	 *                               can trim the packages down to the desired
	 *                               qualified name.
	 */
	public ThirdPartyDependencyExtractor(SchemaAwareStorageSystem storageSystem,
										 HistoryAccessOption historyAccessOption,
										 String dependencySearchString,
										 int maxPackageDepth)
			throws StorageException {
		// Both indexes are opened with the same history option, so dependencies and content keys
		// refer to the same point in history.
		dependencyIndex = storageSystem
				.openProjectIndex(DependencyListIndex.class, "dependencies",
						historyAccessOption);

		TokenElementIndex contentIndex = storageSystem
				.openProjectIndex(TokenElementIndex.class, "content",
						historyAccessOption);
		// The keys are copied once into a hash set, so every difference check below is a lookup
		// against this snapshot.
		contentIndexKeys = new HashSet<>(contentIndex.getAllKeys());

		this.dependencySearchString = dependencySearchString;
		this.maxPackageDepth = maxPackageDepth;
	}

	/**
	 * Returns all third-party dependencies of all files.
	 */
	public Set<String> retrieveAllDependencies() throws StorageException {
		Set<String> allDependencies = new HashSet<>();
		for (ArrayList<String> dependencyList : dependencyIndex
				.getAllEntries().extractSecondList()) {
			allDependencies.addAll(dependencyList);
		}
		// The order matters. Project-internal names are removed on full names first, then the
		// search prefix is tested on full names, and only then are names cropped. With depth 2,
		// the search "org.foo.bar" still matches "org.foo.bar.Baz", which is then reported as
		// "org.foo". The final copy is needed because cropPackageDepth may return the same set it
		// was given.
		return new HashSet<>(
				cropPackageDepth(filter(get3rdPartyDependencies(
						allDependencies))));
	}

	/**
	 * Returns all third-party dependencies of the given file.
	 *
	 * @param uniformPath The path to the file.
	 */
	public Set<String> retrieveDependencies(String uniformPath)
			throws StorageException {
		List<String> fileDependencies = dependencyIndex
				.getValue(uniformPath);
		// A file without an index entry yields an empty set, never null.
		if (fileDependencies == null) {
			return new HashSet<>();
		}

		return cropPackageDepth(filter(get3rdPartyDependencies(
				fileDependencies)));
	}

	/**
	 * Crops the package depth if configured.
	 *
	 * @param dependencies The dependencies to crop the package depth of.
	 */
	private Set<String> cropPackageDepth(Set<String> dependencies) {
		// -1 disables cropping and 0 drops every dependency.
		if (maxPackageDepth == -1) {
			return dependencies;
		}

		Set<String> result = new HashSet<>();
		if (maxPackageDepth == 0) {
			return result;
		}

		// Cropping can merge names. With depth 2, "a.b.c" and "a.b.d" both become "a.b", so the
		// result may be smaller than the input.
		return new HashSet<>(
				CollectionUtils.map(dependencies, this::cropPackageDepth));
	}

	/**
	 * Crops the package depth to {@link #maxPackageDepth} of the given string.
	 *
	 * @param dependency The {@link String} to crop.
	 */
	private String cropPackageDepth(String dependency) {
		// With depth 2, "org.foo.bar.Baz" has its second dot at index 7, so the result is
		// "org.foo". Names with fewer dots than the depth come back unchanged.
		int position = StringUtils
				.ordinalIndexOf(dependency, ".", maxPackageDepth);
		if (position == -1) {
			return dependency;
		}
		return dependency.substring(0, position);
	}

	/**
	 * Filters the dependencies if filter is configured.
	 *
	 * @param dependencies The dependencies to filter.
	 */
	private Set<String> filter(Set<String> dependencies) {
		// A null search string matches every dependency.
		if (dependencySearchString == null) {
			return dependencies;
		}

		return CollectionUtils.filterToSet(dependencies,
				d -> d.startsWith(dependencySearchString));
	}

	/**
	 * Removes all dependencies that are contained in the content index.
	 *
	 * @param dependencies The dependencies to search third-party ones in.
	 */
	private Set<String> get3rdPartyDependencies(
			Collection<String> dependencies) {
		// A dependency counts as third-party when its name is not exactly a key of the content
		// index. The comparison is plain string equality.
		return CollectionUtils
				.differenceSet(dependencies, contentIndexKeys);
	}

}
