/*
 * Decides whether a text belongs to a set by whole-text regular expressions: the text must fully
 * match some include pattern and no exclude pattern. Patterns are compiled when they are added, so
 * an invalid one throws a PatternSyntaxException at that point.
 */
package org.solmerio.engine.commons.pattern;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** Include and exclude patterns: a text is included if an include pattern matches it and no exclude pattern does. */
public class IncludeExcludeRegexSupport {

	/** The include patterns. */
	private final List<Pattern> includes = new ArrayList<>();

	/** The exclude patterns. */
	private final List<Pattern> excludes = new ArrayList<>();

	/** Constructor; throws a PatternSyntaxException for an invalid pattern. */
	public IncludeExcludeRegexSupport(List<String> includes, List<String> excludes) {
		// The parameters shadow the fields: the strings are read from the parameters and compiled
		// into the fields by addInclude and addExclude.
		includes.forEach(this::addInclude);
		excludes.forEach(this::addExclude);
	}

	/** Adds an include pattern. */
	public void addInclude(String regex) {
		includes.add(Pattern.compile(regex));
	}

	/** Adds an exclude pattern. */
	public void addExclude(String regex) {
		excludes.add(Pattern.compile(regex));
	}

	/** Returns whether the text matches an include pattern and no exclude pattern. */
	public boolean isIncluded(String text) {
		// matches needs the whole text to match, so the include pattern b rejects abc while .*b.*
		// accepts it. With no include pattern at all, nothing is included.
		return includes.stream().anyMatch(pattern -> pattern.matcher(text).matches())
				&& excludes.stream().noneMatch(pattern -> pattern.matcher(text).matches());
	}

	/** Returns the include patterns. */
	public List<String> getIncludes() {
		return includes.stream().map(Pattern::pattern).toList();
	}

	/** Returns the exclude patterns. */
	public List<String> getExcludes() {
		return excludes.stream().map(Pattern::pattern).toList();
	}
}
