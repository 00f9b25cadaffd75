/*
 * Separates architecture artifacts, kept under the "-architectures-" root, from the project's code
 * paths, and translates between architecture element paths and code paths. The path tests are
 * plain string comparisons on "/"-separated uniform paths. The mapping helpers read every entry of
 * MetricsToArchitectureMetricsMappingIndex and filter the entries by an architecture path prefix.
 */
package org.solmerio.engine.index.resource.metrics.architecture;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Tells the architecture definitions apart from the code in a project's files. */
public class ArchitectureMetricsUtils {

	/** The file extension of architecture definitions. */
	private static final String ARCHITECTURE_EXTENSION = ".architecture";

	/** The root of the uniform paths of architecture artifacts (the architectures and their assessments). */
	public static final String ARCHITECTURES_ROOT = "-architectures-";

	/** Returns whether the uniform path lies below the root of the architecture artifacts. */
	public static boolean isArchitectureArtifactPath(String uniformPath) {
		// The root itself and the paths below "-architectures-/" match; a sibling such as
		// "-architectures-x" does not.
		return uniformPath.equals(ARCHITECTURES_ROOT) || uniformPath.startsWith(ARCHITECTURES_ROOT + "/");
	}

	/**
	 * Returns the paths below which the source files of the uniform path lie: the path itself if it is a file or an
	 * architecture artifact, else the children of the container that are no architecture artifacts.
	 */
	public static Set<String> getArchitectureFreeSourcePaths(String uniformPath,
			CommitResolvingStorageSystem storageSystem, HistoryAccessOption historyAccessOption)
			throws StorageException {
		ContainerInfo container = storageSystem.openProjectIndex(ContainerIndex.class, historyAccessOption)
				.getValue(uniformPath);
		// No container info means the path is a file or unknown. An artifact path is returned
		// whole even when it is a container.
		if (container == null || isArchitectureArtifactPath(uniformPath)) {
			return Set.of(uniformPath);
		}
		// Only the direct children are filtered, so a child container that holds artifacts further
		// down is still returned.
		return new HashSet<>(CollectionUtils.filter(container.getChildren(), path -> !isArchitectureArtifactPath(path)));
	}

	/**
	 * Returns the paths in the architecture tree map (the architecture elements at or below the architecture path)
	 * by the uniform paths of the files that the mapping puts there.
	 */
	public static Map<String, String> getRecursivePathMappings(MetricsToArchitectureMetricsMappingIndex mappingIndex,
			String architecturePath) throws StorageException {
		Map<String, String> result = new HashMap<>();
		mappingIndex.getAllEntries().forEach((pathInTreemap, uniformPaths) -> {
			// Matches on a "/" boundary, so "arch/a" covers "arch/a/b" but not "arch/ab".
			if (pathInTreemap.equals(architecturePath) || pathInTreemap.startsWith(architecturePath + "/")) {
				for (String uniformPath : uniformPaths) {
					// A uniform path that is mapped under several matching tree map paths keeps
					// the one visited last.
					result.put(uniformPath, pathInTreemap);
				}
			}
		});
		return result;
	}

	/** Returns the uniform paths of the files that the mapping puts at or below the architecture path. */
	public static Set<String> getLeafPaths(MetricsToArchitectureMetricsMappingIndex mappingIndex,
			String architecturePath) throws StorageException {
		// A trailing "/" is stripped first, so "arch/" and "arch" select the same elements.
		return getRecursivePathMappings(mappingIndex, StringUtils.stripSuffix(architecturePath, "/")).keySet();
	}

	/** Returns whether the uniform path names an architecture definition file. */
	public static boolean isArchitectureDefinitionFile(String uniformPath) {
		// Only the suffix is tested, so any path that ends in ".architecture" counts, wherever it
		// lies.
		return uniformPath.endsWith(ARCHITECTURE_EXTENSION);
	}

	/**
	 * Returns the path of the code element that a path below an architecture names: the part after
	 * the architecture file ("-architectures-/a.architecture/src/A.java" gives "src/A.java"); any
	 * other path as it is.
	 */
	public static String removeArchitecturePathPrefix(UniformPath uniformPath) {
		String path = uniformPath.toString();
		// Only the first occurrence of ".architecture/" is used.
		int index = path.indexOf(ARCHITECTURE_EXTENSION + "/");
		if (uniformPath.getType() != UniformPath.EType.ARCHITECTURE || index < 0) {
			return path;
		}
		// For "-architectures-/a.architecture/src/A.java" the index is 17; skipping the
		// extension's 13 characters and the "/" starts the result at 31, giving "src/A.java".
		return path.substring(index + ARCHITECTURE_EXTENSION.length() + 1);
	}

	/** Returns the path without the prefix of its architecture (see {@link #removeArchitecturePathPrefix(UniformPath)}). */
	public static String removeArchitecturePathPrefix(String uniformPath) {
		// The string is parsed into a UniformPath, so that its type decides whether the prefix is
		// stripped.
		return removeArchitecturePathPrefix(new UniformPath(uniformPath));
	}
}
