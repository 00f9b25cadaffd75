// Stand-in for the analysis engine's shallow parsers: finds the methods of Java-like brace-language code (Java, C#)
// by their braces, with name, region, lines and a hash of the content without white space, for the test gap model.
package org.solmerio.engine.index.run.worker;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

import com.melnevo.index.testgap.MethodInfo;

/** Finds the methods of a file: blocks directly in a type body whose header ends with a parameter list. */
public class MethodFinder {

	/** The file extensions whose methods are found. */
	private static final Set<String> EXTENSIONS = Set.of("java", "cs");

	/** The header of a type. */
	private static final Pattern TYPE_HEADER = Pattern.compile("\\b(class|interface|enum|record)\\b");

	/** The header of a C# namespace, whose block holds types. */
	private static final Pattern NAMESPACE_HEADER = Pattern.compile("namespace\\s+[\\w.]+");

	/** The header of a method: name, parameter list and optional throws clause. */
	private static final Pattern METHOD_HEADER = Pattern
			.compile("([A-Za-z_$][\\w$]*)\\s*\\([^()]*\\)\\s*(throws\\s+[\\w.$,\\s]+)?$");

	/** Key words that look like a method header. */
	private static final Set<String> KEYWORDS = Set.of("if", "for", "while", "switch", "catch", "synchronized",
			"try", "return", "new");

	/** Returns whether methods of the file are found. */
	public static boolean handles(String uniformPath) {
		return EXTENSIONS.contains(uniformPath.substring(uniformPath.lastIndexOf('.') + 1));
	}

	/** Returns the methods of the content, in order of their start. */
	public static List<MethodInfo> findMethods(String content) {
		String code = blankCommentsAndStrings(content);
		List<MethodInfo> methods = new ArrayList<>();
		Deque<Object[]> blocks = new ArrayDeque<>();
		int headerStart = 0;
		for (int i = 0; i < code.length(); i++) {
			char c = code.charAt(i);
			if (c == ';') {
				headerStart = i + 1;
			} else if (c == '{') {
				String header = code.substring(headerStart, i).trim();
				boolean inType = !blocks.isEmpty() && "type".equals(blocks.peek()[0]);
				boolean topLevel = blocks.isEmpty() || "namespace".equals(blocks.peek()[0]);
				Matcher matcher = METHOD_HEADER.matcher(header);
				if (topLevel && NAMESPACE_HEADER.matcher(header).matches()) {
					blocks.push(new Object[] { "namespace" });
				} else if (TYPE_HEADER.matcher(header).find() && (topLevel || inType)) {
					blocks.push(new Object[] { "type" });
				} else if (inType && matcher.find() && !KEYWORDS.contains(matcher.group(1))) {
					blocks.push(new Object[] { "method", matcher.group(1), firstNonBlank(code, headerStart) });
				} else {
					blocks.push(new Object[] { "other" });
				}
				headerStart = i + 1;
			} else if (c == '}') {
				Object[] block = blocks.isEmpty() ? new Object[] { "other" } : blocks.pop();
				if ("method".equals(block[0])) {
					int start = (Integer) block[2];
					methods.add(new MethodInfo((String) block[1], new OffsetBasedRegion(start, i),
							lineOf(content, start), lineOf(content, i),
							DigestUtils.sha1Hex(content.substring(start, i + 1).replaceAll("\\s+", ""))));
				}
				headerStart = i + 1;
			}
		}
		methods.sort((a, b) -> Integer.compare(a.getRegion().getStart(), b.getRegion().getStart()));
		return methods;
	}

	/** Returns the offset of the first non-blank character at or after the start. */
	private static int firstNonBlank(String code, int start) {
		int i = start;
		while (i < code.length() && Character.isWhitespace(code.charAt(i))) {
			i++;
		}
		return i;
	}

	/** Returns the 1-based line of the offset. */
	private static int lineOf(String content, int offset) {
		int line = 1;
		for (int i = 0; i < offset; i++) {
			if (content.charAt(i) == '\n') {
				line++;
			}
		}
		return line;
	}

	/** Replaces comments and string and character literals by blanks, keeping offsets and line breaks. */
	private static String blankCommentsAndStrings(String content) {
		StringBuilder result = new StringBuilder(content);
		int i = 0;
		while (i < content.length()) {
			char c = content.charAt(i);
			int end = i;
			if (content.startsWith("//", i)) {
				end = content.indexOf('\n', i);
				end = end < 0 ? content.length() : end;
			} else if (content.startsWith("/*", i)) {
				end = content.indexOf("*/", i + 2);
				end = end < 0 ? content.length() : end + 2;
			} else if (c == '"' || c == '\'') {
				end = i + 1;
				while (end < content.length() && content.charAt(end) != c && content.charAt(end) != '\n') {
					end += content.charAt(end) == '\\' ? 2 : 1;
				}
				end = Math.min(end + 1, content.length());
			}
			if (end == i) {
				i++;
				continue;
			}
			for (int j = i; j < end; j++) {
				if (result.charAt(j) != '\n') {
					result.setCharAt(j, ' ');
				}
			}
			i = end;
		}
		return result.toString();
	}
}
