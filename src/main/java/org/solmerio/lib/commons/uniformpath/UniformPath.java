/*
 * Normalizes slash-separated element paths into one canonical string, then derives the element's
 * kind, parent and last segment from that string. The constructor is the only place that
 * normalizes, and every factory and getParent go through it. Equal paths therefore always have
 * equal strings, and equals, hashCode and compareTo compare those strings directly. The kind is
 * found by matching the first segment against the prefixes of EType, with CODE as the fallback.
 * JSON writes a path through toString and reads it back through valueOf.
 */
package org.solmerio.lib.commons.uniformpath;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The path of an element in a project, with '/' between its segments and no leading or trailing slash. Code paths
 * have no prefix; the other kinds of element start with the prefix of their {@link EType}. In JSON and in URLs a
 * uniform path is its string.
 */
public final class UniformPath implements Comparable<UniformPath>, Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The separator of the segments. */
	private static final String SEPARATOR = "/";

	/** The kinds of elements a uniform path names, told apart by the first segment. */
	public enum EType {

		/** Source code; no prefix. */
		CODE(""),

		/** Files that are not code. */
		NON_CODE("-non-code-"),

		/** Issues of the issue trackers. */
		ISSUES("-issues-"),

		/** Tests. */
		TEST("-test-"),

		/** Architecture definitions. */
		ARCHITECTURE("-architectures-");

		/** The first segment of paths of this type, or "" for code. */
		private final String prefix;

		EType(String prefix) {
			this.prefix = prefix;
		}

		/** Returns the first segment of paths of this type, or "" for code. */
		public String getPrefix() {
			return prefix;
		}
	}

	/** The path without leading and trailing slashes. */
	private final String path;

	/** Creates the uniform path of the given string; leading and trailing slashes and empty segments are dropped. */
	public UniformPath(String path) {
		// Splitting and then dropping empty parts also collapses repeated slashes: "/a//b/" gives
		// the segments "", "a", "", "b" and is stored as "a/b". A null string becomes the empty
		// root path.
		this.path = Arrays.stream(Objects.requireNonNullElse(path, "").split(SEPARATOR))
				.filter(segment -> !segment.isEmpty()).collect(Collectors.joining(SEPARATOR));
	}

	/** Returns the uniform path of the given string (used by JSON and by JAX-RS parameters). */
	@JsonCreator
	public static UniformPath valueOf(String path) {
		return new UniformPath(path);
	}

	/** Returns the root of all code paths (the empty path). */
	public static UniformPath codeRoot() {
		return new UniformPath("");
	}

	/** Returns the type of the element, from its first segment. */
	public EType getType() {
		String first = getFirstSegment();
		for (EType type : EType.values()) {
			// CODE is skipped because its empty prefix would match the root's empty first segment,
			// and the root reaches CODE by the fallback anyway. A path starting with the segment
			// "-test-" is TEST, while one starting with "x-test-" stays CODE.
			if (type != EType.CODE && type.getPrefix().equals(first)) {
				return type;
			}
		}
		return EType.CODE;
	}

	/** Returns whether the path names code (has no type prefix). */
	public boolean isCodePath() {
		return getType() == EType.CODE;
	}

	/** Returns whether the path names an architecture. */
	public boolean isArchitecturePath() {
		return getType() == EType.ARCHITECTURE;
	}

	/** Returns the parent path; the root's parent is the root. */
	public UniformPath getParent() {
		// For "a/b/c" the last slash gives the parent "a/b". A single-segment path such as "a" or
		// "-issues-" has no slash and gets the empty root, which is a code path even when the
		// child was typed.
		int index = path.lastIndexOf(SEPARATOR);
		if (index < 0) {
			return codeRoot();
		}
		return new UniformPath(path.substring(0, index));
	}

	/** Returns the last segment, or "" for the root. */
	public String getLastSegment() {
		// With no slash, lastIndexOf returns -1, so the substring starts at 0 and returns the
		// whole path; for the root that is "".
		return path.substring(path.lastIndexOf(SEPARATOR) + 1);
	}

	/** Returns the first segment, or "" for the root. */
	private String getFirstSegment() {
		int index = path.indexOf(SEPARATOR);
		return index < 0 ? path : path.substring(0, index);
	}

	/** {@inheritDoc} */
	@Override
	@JsonValue
	public String toString() {
		return path;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		return other instanceof UniformPath && ((UniformPath) other).path.equals(path);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return path.hashCode();
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(UniformPath other) {
		// Plain character order on the whole string, so "a/b" sorts before "a0" because '/' comes
		// before '0'.
		return path.compareTo(other.path);
	}
}
