/*
 * Static helpers for strings. They cover splitting and joining lines, adding or removing a prefix
 * or suffix, converting to and from UTF-8 bytes, truncating, and formatting numbers. The methods
 * keep no state and don't depend on each other's results, except that a few reuse other helpers.
 * Number formatting always uses the English locale, so the output doesn't depend on the platform.
 * Only emptyIfNull, isEmpty, safeToString and truncate accept a null string; the other methods
 * fail on null input.
 */
package org.solmerio.lib.commons.string;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;

/** Utility methods for strings. */
public class StringUtils {

	/** The empty string. */
	public static final String EMPTY_STRING = "";

	/** The separator of lines in text that this program writes. */
	public static final String LINE_SEPARATOR = "\n";

	/** Returns the ratio (0 to 1) as a percentage with one decimal, e.g. "20.0%". */
	public static String formatAsPercentage(double ratio) {
		// "%%" prints a literal percent sign, and Locale.ENGLISH gives a dot for the decimal
		// point, so 0.2 becomes "20.0%".
		return String.format(java.util.Locale.ENGLISH, "%.1f%%", ratio * 100);
	}

	/** Splits the text into its lines (at "\r\n", "\r" or "\n"). */
	public static String[] splitLines(String text) {
		// "\r\n" comes first in the pattern, so CRLF counts as one break. A plain split drops
		// trailing empty strings, so "a\n\n" gives ["a"].
		return text.split("\r\n|\r|\n");
	}

	/** Returns the text, or the empty string for null. */
	public static String emptyIfNull(String text) {
		if (text == null) {
			return EMPTY_STRING;
		}
		return text;
	}

	/** Returns the text up to its first line break, or all of it if it has none. */
	public static String getFirstLine(String text) {
		// "\R" matches any line break, and a limit of 2 stops splitting after the first one; text
		// without a break comes back whole.
		return text.split("\\R", 2)[0];
	}

	/** Returns whether the string is null or empty. */
	public static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}

	/** Returns the string with the given suffix appended, unless it already ends with it. */
	public static String ensureEndsWith(String text, String suffix) {
		if (text.endsWith(suffix)) {
			return text;
		}
		return text + suffix;
	}

	/** Returns the string with the given prefix prepended, unless it already starts with it. */
	public static String ensureStartsWith(String text, String prefix) {
		if (text.startsWith(prefix)) {
			return text;
		}
		return prefix + text;
	}

	/** Removes the prefix from the string, if present. */
	public static String stripPrefix(String text, String prefix) {
		if (text.startsWith(prefix)) {
			return text.substring(prefix.length());
		}
		return text;
	}

	/** Removes the suffix from the string, if present. */
	public static String stripSuffix(String text, String suffix) {
		if (text.endsWith(suffix)) {
			return text.substring(0, text.length() - suffix.length());
		}
		return text;
	}

	/** Converts a string to UTF-8 bytes. */
	public static byte[] stringToBytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/** Converts UTF-8 bytes to a string. */
	public static String bytesToString(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/** Returns the string form of the object, or "null" for null. */
	public static String safeToString(Object object) {
		return String.valueOf(object);
	}

	/** Returns the string forms of the objects joined by the separator. */
	public static String concat(Iterable<?> strings, String separator) {
		StringBuilder builder = new StringBuilder();
		for (Object string : strings) {
			// A separator is added only once the builder has content, so leading elements whose
			// text is empty add no separator: ["", "b"] joined with "," gives "b".
			if (builder.length() > 0) {
				builder.append(separator);
			}
			builder.append(string);
		}
		return builder.toString();
	}

	/** Returns the strings of the array joined by the separator. */
	public static String concat(String[] strings, String separator) {
		return String.join(separator, strings);
	}

	/** Returns the strings joined by line breaks. */
	public static String concat(Iterable<String> strings) {
		return concat(strings, "\n");
	}

	/** Returns the part after the last separator, or the whole string if there is none. */
	public static String getLastPart(String string, char separator) {
		// If the separator is missing, lastIndexOf gives -1 and the substring starts at 0.
		return string.substring(string.lastIndexOf(separator) + 1);
	}

	/** Returns the number with thousands separated by commas, e.g. "12,345". */
	public static String format(long number) {
		// 12345 becomes "12,345", using the English grouping separator.
		return java.text.NumberFormat.getIntegerInstance(java.util.Locale.ENGLISH).format(number);
	}

	/** Returns the text with each line prefixed; with skipEmptyLines, empty lines stay as they are. */
	public static String prefixLines(String text, String prefix, boolean skipEmptyLines) {
		StringBuilder result = new StringBuilder();
		// A limit of -1 keeps trailing empty strings, so "a\n" becomes ["a", ""]. The final line
		// then gets the prefix too, unless skipEmptyLines is set.
		String[] lines = text.split("\n", -1);
		for (int i = 0; i < lines.length; i++) {
			if (i > 0) {
				result.append(LINE_SEPARATOR);
			}
			if (!skipEmptyLines || !lines[i].isEmpty()) {
				result.append(prefix);
			}
			result.append(lines[i]);
		}
		return result.toString();
	}

	/** Returns the text with all line separators (CRLF, CR, LF) as LF. */
	public static String normalizeLineSeparatorsPlatformIndependent(String text) {
		// CRLF is replaced before a lone CR; in the other order, "\r\n" would become two LFs.
		return text.replace("\r\n", "\n").replace('\r', '\n');
	}

	/** Returns the text cut to the maximum length, ending with the suffix if it was cut; null stays null. */
	public static String truncate(String text, int maxLength, String suffix) {
		// When the text is cut, the result is maxLength plus the length of the suffix.
		if (text == null || text.length() <= maxLength) {
			return text;
		}
		return text.substring(0, maxLength) + suffix;
	}

	/** Returns whether the text contains at least one of the strings. */
	public static boolean containsOneOf(String text, Collection<String> strings) {
		return strings.stream().anyMatch(text::contains);
	}

	/** Returns the lines of the text, split at any line break. */
	public static List<String> splitLinesAsList(String text) {
		// Unlike splitLines, this keeps trailing empty lines because of the -1 limit, and it
		// returns an unmodifiable list.
		return List.of(text.split("\\r\\n|\\r|\\n", -1));
	}

	/** Returns the string repeated the given number of times (none if not positive). */
	public static String repeat(String string, int count) {
		// String.repeat throws on a negative count, so the count is raised to at least 0 first.
		return string.repeat(Math.max(0, count));
	}

	/** Returns the first lines of the text (all of it if it has fewer), joined by new lines. */
	public static String retainHeadLines(String text, int lineCount) {
		List<String> lines = splitLinesAsList(text);
		// The count is clamped to between 0 and the number of lines. For 3 lines, a count of 5
		// keeps all 3, and -1 gives "".
		return String.join("\n", lines.subList(0, Math.max(0, Math.min(lineCount, lines.size()))));
	}
}
