/*
 * Resolves an include name against a fixed set of uniform paths, trying three candidates in
 * falling priority.
 */
package org.solmerio.engine.index.resource;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.resource.util.UniformPathUtils;

/** Finds the file that an #include names among the uniform paths of a project. */
public class FileIncludeLookup {

	/** The uniform paths of the project. */
	private final Set<String> uniformPaths;

	/** Constructor. */
	public FileIncludeLookup(Collection<String> uniformPaths) {
		// The paths are copied into a HashSet, so lookups take constant time and later changes to
		// the given collection have no effect.
		this.uniformPaths = new HashSet<>(uniformPaths);
	}

	/**
	 * Returns the uniform path of the include: relative to the including file's folder, else from the project's root,
	 * else the only file whose path ends with it; null if none.
	 */
	public String resolve(String includingPath, String includeName) {
		int slash = includingPath.lastIndexOf('/');
		// With including path "src/a/x.c" and name "b.h", the first candidate is "src/a/b.h". An
		// including path without a slash gives an empty folder, so the name is tried on its own.
		String relative = UniformPathUtils.cleanPath(includingPath.substring(0, slash + 1) + includeName);
		if (uniformPaths.contains(relative)) {
			return relative;
		}
		String cleaned = UniformPathUtils.cleanPath(includeName);
		if (uniformPaths.contains(cleaned)) {
			return cleaned;
		}
		// The suffix check requires a slash before the name, so "b.h" matches "lib/b.h" but not
		// "lib/ab.h". When several paths match, sorting picks the lexicographically smallest,
		// regardless of the HashSet's order. This step walks every path in the set.
		return uniformPaths.stream().filter(path -> path.endsWith("/" + cleaned)).sorted().findFirst().orElse(null);
	}
}
