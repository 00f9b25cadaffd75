// Stand-in for the check framework's token stream text helpers: joins token texts.
package eu.cqse.check.framework.shallowparser;

import java.util.List;
import java.util.stream.Collectors;

import eu.cqse.check.framework.scanner.IToken;

/** Text helpers for token streams. */
public class TokenStreamTextUtils {

	/** Returns the texts of the tokens, joined by the separator. */
	public static String concatTokenTexts(List<IToken> tokens, String separator) {
		return tokens.stream().map(IToken::getText).collect(Collectors.joining(separator));
	}
}
