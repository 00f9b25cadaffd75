// Stand-in for the analysis engine's language scanners: the token scanner (ScannerUtils) for brace languages (line and
// block comments of C, Java, C#, JavaScript and kin, outside string literals) and a line-based one for the rest ('#'
// comments where the language has them).
package org.solmerio.engine.index.run.worker;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.scanner.ScannerUtils;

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
		Set<Integer> codeLines = new HashSet<>();
		for (IToken token : BRACE_EXTENSIONS.contains(extension) ? ScannerUtils.scanBraceLanguage(content)
				: List.<IToken> of()) {
			if (token.getType() != ETokenType.COMMENT && token.getType() != ETokenType.DOCUMENTATION_COMMENT) {
				codeLines.add(token.getLineNumber());
			}
		}
		for (int i = 0; i < lineCount; i++) {
			String line = lines[i];
			if (BRACE_EXTENSIONS.contains(extension)) {
				line = codeLines.contains(i) ? line : "";
			} else if (HASH_COMMENT_EXTENSIONS.contains(extension) && line.trim().startsWith("#")) {
				line = "";
			}
			if (!line.isBlank()) {
				sourceLines++;
			}
		}
		return new int[] { lineCount, sourceLines };
	}

	/** Returns the lower-case extension of the path, or "". */
	private static String getExtension(String uniformPath) {
		String name = uniformPath.substring(uniformPath.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
	}
}
