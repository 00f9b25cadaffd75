// Stand-in for the analysis engine's C preprocessor (helpers).
package eu.cqse.check.framework.preprocessor.c.new_c_preprocessor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import eu.cqse.check.framework.scanner.IToken;

/** Helpers of the C preprocessor. */
public class NewCPreprocessingUtils {

	/** Returns the tokens with the replacements applied. */
	public static List<IToken> applyReplacements(List<PreprocessorTokenReplacement> replacements, List<IToken> tokens) {
		List<PreprocessorTokenReplacement> sorted = new ArrayList<>(replacements);
		sorted.sort(Comparator.comparingInt(replacement -> replacement.startIndex));
		List<IToken> result = new ArrayList<>();
		int next = 0;
		for (PreprocessorTokenReplacement replacement : sorted) {
			result.addAll(tokens.subList(next, replacement.startIndex));
			result.addAll(replacement.replacement);
			next = replacement.endIndex;
		}
		result.addAll(tokens.subList(next, tokens.size()));
		return result;
	}

	/** Returns the spaces that fill the string up to the length. */
	public static String getFillerSpaces(String string, int length) {
		return " ".repeat(Math.max(0, length - string.length()));
	}
}
