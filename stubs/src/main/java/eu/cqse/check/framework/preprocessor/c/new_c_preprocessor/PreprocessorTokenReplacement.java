// Stand-in for the analysis engine's C preprocessor (replacement of a range of input tokens).
package eu.cqse.check.framework.preprocessor.c.new_c_preprocessor;

import java.util.List;

import eu.cqse.check.framework.preprocessor.c.new_c_preprocessor.NewCPreprocessor.PreprocessorUsageInformation;
import eu.cqse.check.framework.scanner.IToken;

/** Replaces the input tokens from start (inclusive) to end (exclusive) by other tokens. */
public class PreprocessorTokenReplacement {

	/** Index of the first replaced token. */
	public final int startIndex;

	/** Index after the last replaced token. */
	public final int endIndex;

	/** The tokens put in place. */
	public final List<IToken> replacement;

	/** The error met, or null. */
	public final String errorMessage;

	/** The macros and includes used. */
	public final PreprocessorUsageInformation preprocessorUsageInformation;

	/** Constructor. */
	public PreprocessorTokenReplacement(int startIndex, int endIndex, List<IToken> replacement, String errorMessage,
			PreprocessorUsageInformation preprocessorUsageInformation) {
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.replacement = replacement;
		this.errorMessage = errorMessage;
		this.preprocessorUsageInformation = preprocessorUsageInformation;
	}
}
