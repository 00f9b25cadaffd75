/*
 * Keeps a project's uniform file paths as the keys of one store and matches paths from elsewhere
 * against them. lookupPath tries the given path's segment suffixes from longest to shortest
 * against every stored path, and returns the first suffix that matches together with all the files
 * it matches. lookupBestPath keeps that answer only if it names exactly one file.
 */
package org.solmerio.engine.index.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The uniform paths of the files of a project, historized, to find the files that a path from elsewhere (a build
 * machine, a source map, a stack trace) names by the longest common suffix of their segments.
 */
public class PathLookupIndex extends IndexBase implements IProjectIndex {

	/** Adds the uniform path of a file. The value is not empty, as an empty value marks a removed key. */
	public void addPath(String uniformPath) throws StorageException {
		openStore("paths").put(StringUtils.stringToBytes(uniformPath), new byte[] { 1 });
	}

	/** Removes the uniform path of a file. */
	public void removePath(String uniformPath) throws StorageException {
		openStore("paths").remove(StringUtils.stringToBytes(uniformPath));
	}

	/**
	 * Returns the longest suffix of the path's segments that files of the project end with, and those files; empty
	 * if not even the file name matches.
	 */
	public Optional<Pair<String, List<String>>> lookupPath(String path) throws StorageException {
		// Backslashes become slashes, so Windows paths split into the same segments. All stored
		// paths are read once and reused for every suffix.
		String[] segments = path.replace('\\', '/').split("/");
		List<String> allPaths = getAllPaths();
		for (int start = 0; start < segments.length; start++) {
			String suffix = String.join("/", Arrays.copyOfRange(segments, start, segments.length));
			// A leading or doubled slash yields an empty segment, and a suffix starting there is
			// skipped: '/src/A.java' is tried only as 'src/A.java' and then 'A.java'. An empty
			// path yields no match.
			if (suffix.isEmpty() || suffix.startsWith("/")) {
				continue;
			}
			List<String> matches = new ArrayList<>();
			for (String uniformPath : allPaths) {
				// Matches end at a segment boundary, so 'C:\build\src\A.java' finds
				// 'proj/src/A.java' through the suffix 'src/A.java', while 'A.java' never matches
				// 'proj/MyA.java'.
				if (uniformPath.equals(suffix) || uniformPath.endsWith("/" + suffix)) {
					matches.add(uniformPath);
				}
			}
			if (!matches.isEmpty()) {
				return Optional.of(new Pair<>(suffix, matches));
			}
		}
		return Optional.empty();
	}

	/** Returns the one file that matches the path best (see {@link #lookupPath(String)}), if it is unique. */
	public Optional<String> lookupBestPath(String path) throws StorageException {
		return lookupPath(path).filter(result -> result.getSecond().size() == 1)
				.map(result -> result.getSecond().get(0));
	}

	/** Returns the uniform paths that end with the text. */
	public List<String> lookupSuffix(String suffix) throws StorageException {
		List<String> matches = new ArrayList<>();
		for (String uniformPath : getAllPaths()) {
			// Unlike lookupPath, no segment boundary is needed here, so 'A.java' also matches
			// 'proj/MyA.java'.
			if (uniformPath.endsWith(suffix)) {
				matches.add(uniformPath);
			}
		}
		return matches;
	}

	/** Returns all uniform paths. */
	private List<String> getAllPaths() throws StorageException {
		List<String> paths = new ArrayList<>();
		openStore("paths").scan(new byte[0], (key, value) -> paths.add(StringUtils.bytesToString(key)));
		return paths;
	}
}
