// Stand-in for the analysis engine's language scanners: one scanner for brace languages (line and block comments
// of C, Java, C#, JavaScript and kin) and a line-based one for the rest ('#' comments where the language has them).
package org.solmerio.engine.index.run.worker;

import java.util.Set;

/** Counts the lines of code and the source lines of code (lines with more than blanks and comments) of a file. */
public class LineScanner {

	/** The file extensions of brace languages. */
	private static final Set<String> BRACE_EXTENSIONS = Set.of("java", "c", "h", "cpp", "hpp", "cc", "cs", "js", "ts",
			"jsx", "tsx", "go", "kt", "scala", "swift", "rs", "php", "groovy");

	/** The file extensions of languages with '#' line comments. */
	private static final Set<String> HASH_COMMENT_EXTENSIONS = Set.of("py", "sh", "rb", "pl", "r", "yaml", "yml",
			"properties", "cmake", "tcl");

	/** Returns the lines of code and the source lines of code of the file's content. */
	public static int[] countLines(String uniformPath, String content) {
		String extension = getExtension(uniformPath);
		String[] lines = content.isEmpty() ? new String[0] : content.split("\r\n|\r|\n", -1);
		int lineCount = lines.length;
		if (lineCount > 0 && lines[lineCount - 1].isEmpty()) {
			lineCount--;
		}
		int sourceLines = 0;
		boolean inBlockComment = false;
		for (int i = 0; i < lineCount; i++) {
			String line = lines[i];
			if (BRACE_EXTENSIONS.contains(extension)) {
				StringBuilder code = new StringBuilder();
				inBlockComment = stripBraceComments(line, inBlockComment, code);
				line = code.toString();
			} else if (HASH_COMMENT_EXTENSIONS.contains(extension) && line.trim().startsWith("#")) {
				line = "";
			}
			if (!line.isBlank()) {
				sourceLines++;
			}
		}
		return new int[] { lineCount, sourceLines };
	}

	/** Appends the code of the line outside comments; returns whether a block comment is open at its end. */
	private static boolean stripBraceComments(String line, boolean inBlockComment, StringBuilder code) {
		int i = 0;
		while (i < line.length()) {
			if (inBlockComment) {
				int end = line.indexOf("*/", i);
				if (end < 0) {
					return true;
				}
				inBlockComment = false;
				i = end + 2;
			} else if (line.startsWith("//", i)) {
				return false;
			} else if (line.startsWith("/*", i)) {
				inBlockComment = true;
				i += 2;
			} else {
				code.append(line.charAt(i));
				i++;
			}
		}
		return inBlockComment;
	}

	/** Returns the lower-case extension of the path, or "". */
	private static String getExtension(String uniformPath) {
		String name = uniformPath.substring(uniformPath.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
	}
}
