/*
 * Counts text lines per file type under a local folder in one pass, at construction. It walks the
 * tree and filters the paths with ant-style patterns turned into regexes, then skips binary files.
 * The line counts are summed per lower-case extension into a sorted map, and getAllLocSorted
 * returns those totals ordered by size.
 */
package com.melnevo.service.audit.file_summary;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * The lines of the files below a folder of the local file system, summed by file type (the file extension in lower
 * case, or the file name for files without one). Files are chosen by case insensitive ant patterns on their paths
 * relative to the folder; binary files (holding a zero byte) are left out.
 */
public class FileSummary {

	/** The lines by file type. */
	private final Map<String, Integer> locByType = new TreeMap<>();

	/** Constructor: reads the files below the folder that match an include pattern (all if none) and no exclude. */
	public FileSummary(String folder, List<String> includes, List<String> excludes)
			throws IOException, SolmeRioException {
		Path root = Paths.get(folder);
		if (!Files.isDirectory(root)) {
			throw new SolmeRioException("Not a folder: " + folder);
		}
		List<Pattern> includePatterns = CollectionUtils.map(includes, FileSummary::antPatternToRegex);
		List<Pattern> excludePatterns = CollectionUtils.map(excludes, FileSummary::antPatternToRegex);
		try (Stream<Path> files = Files.walk(root)) {
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				// Backslashes become slashes, so the same patterns match on every operating
				// system.
				String relativePath = root.relativize(file).toString().replace('\\', '/');
				// An empty include list takes every file, and a match on an exclude always wins
				// over an include.
				if ((includePatterns.isEmpty() || matchesAny(includePatterns, relativePath))
						&& !matchesAny(excludePatterns, relativePath)) {
					addFile(file);
				}
			}
		}
	}

	/** Adds the lines of the file to its type, unless it is binary. */
	private void addFile(Path file) throws IOException {
		// The whole file is read into memory; a single zero byte anywhere marks it as binary, and
		// it then adds nothing.
		byte[] content = Files.readAllBytes(file);
		for (byte b : content) {
			if (b == 0) {
				return;
			}
		}
		String name = file.getFileName().toString().toLowerCase();
		// E.g. Main.JAVA gives java, a.tar.gz gives gz, .gitignore gives gitignore and Makefile
		// gives makefile.
		String type = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : name;
		// Splitting with limit -1 keeps a trailing empty piece: a\nb\n splits into a, b and an
		// empty piece, 3 in all, which the next step corrects to 2.
		int lines = content.length == 0 ? 0 : new String(content, StandardCharsets.UTF_8).split("\r\n|\r|\n", -1).length;
		// One line is taken off when the file ends with a line break; a final \r\n is taken off
		// only once, since its last byte is \n.
		if (content.length > 0 && (content[content.length - 1] == '\n' || content[content.length - 1] == '\r')) {
			lines--;
		}
		locByType.merge(type, lines, Integer::sum);
	}

	/** Returns whether a pattern matches the path. */
	public static boolean matchesAny(List<Pattern> patterns, String path) {
		return patterns.stream().anyMatch(pattern -> pattern.matcher(path).matches());
	}

	/**
	 * Converts an ant pattern to a case insensitive regex: {@code **} matches any folders, {@code *} any characters
	 * but the slash, {@code ?} one such character.
	 */
	public static Pattern antPatternToRegex(String antPattern) {
		StringBuilder regex = new StringBuilder();
		String pattern = antPattern.replace('\\', '/');
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (pattern.startsWith("**/", i)) {
				regex.append("(.*/)?");
				i += 2;
			} else if (pattern.startsWith("**", i)) {
				regex.append(".*");
				i++;
			} else if (c == '*') {
				regex.append("[^/]*");
			} else if (c == '?') {
				regex.append("[^/]");
			} else {
				regex.append(Pattern.quote(String.valueOf(c)));
			}
		}
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
	}

	/** Returns the file types with their lines, the most lines first. */
	public PairList<String, Integer> getAllLocSorted() {
		PairList<String, Integer> result = new PairList<>();
		// Largest first; types with equal counts keep the tree map's alphabetical order, because
		// the sort is stable.
		locByType.entrySet().stream().sorted(Map.Entry.<String, Integer> comparingByValue().reversed())
				.forEach(entry -> result.add(entry.getKey(), entry.getValue()));
		return result;
	}
}
