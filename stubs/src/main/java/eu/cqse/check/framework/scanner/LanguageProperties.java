// Stand-in for the check framework's properties of languages: here only how the text of a comment is taken out of
// its delimiters, for the C-style comments of brace languages and the line comments of the others.
package eu.cqse.check.framework.scanner;

import java.util.ArrayList;
import java.util.List;

/** The properties of a language that the callers need: the content of its comments. */
public class LanguageProperties {

	/** The language. */
	private final ELanguage language;

	/** Constructor. */
	private LanguageProperties(ELanguage language) {
		this.language = language;
	}

	/** Returns the properties of the language. */
	public static LanguageProperties of(ELanguage language) {
		return new LanguageProperties(language);
	}

	/**
	 * Returns the text of the comment without its delimiters: "/**", "/*", "*&#47;" and the leading '*' of each line for
	 * brace languages, the "//" or '#' that starts each line otherwise.
	 */
	public String getCommentContent(String comment) {
		String text = comment;
		if (language.isBraceLanguage() && text.startsWith("/*")) {
			text = text.substring(text.startsWith("/**") ? 3 : 2);
			if (text.endsWith("*/")) {
				text = text.substring(0, text.length() - 2);
			}
		}
		List<String> lines = new ArrayList<>();
		for (String line : text.split("\r\n|\r|\n")) {
			String trimmed = line.trim();
			for (String marker : new String[] { "*", "//", "#" }) {
				if (trimmed.startsWith(marker)) {
					trimmed = trimmed.substring(marker.length()).trim();
					break;
				}
			}
			lines.add(trimmed);
		}
		return String.join("\n", lines).trim();
	}
}
