// Stand-in for the check framework's language scanners: one scanner for brace languages (names, numbers, string
// literals, line and block comments, braces, parentheses, semicolons, other characters) and a line-based one that
// makes a token of each non-blank line of the other languages.
package eu.cqse.check.framework.scanner;

import java.util.ArrayList;
import java.util.List;

/** Splits source text into tokens. */
public class ScannerUtils {

	/** Returns the tokens of the text in the language. */
	public static List<IToken> getTokens(String text, ELanguage language) {
		if (language == null || !language.isBraceLanguage()) {
			return scanLines(text);
		}
		return scanBraceLanguage(text);
	}

	/** Returns the tokens of the text of the file in the language. */
	public static List<IToken> getTokens(String text, ELanguage language, String uniformPath) {
		return getTokens(text, language);
	}

	/** Returns a token of each non-blank line. */
	private static List<IToken> scanLines(String text) {
		List<IToken> tokens = new ArrayList<>();
		String[] lines = text.split("\r\n|\r|\n", -1);
		for (int i = 0; i < lines.length; i++) {
			if (!lines[i].isBlank()) {
				tokens.add(new Token(lines[i].strip(), ETokenType.LINE, i));
			}
		}
		return tokens;
	}

	/** Returns the tokens of a C-like text. */
	public static List<IToken> scanBraceLanguage(String text) {
		List<IToken> tokens = new ArrayList<>();
		int line = 0;
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			int start = i;
			int startLine = line;
			ETokenType type;
			if (Character.isWhitespace(c)) {
				line += c == '\n' ? 1 : 0;
				i++;
				continue;
			} else if (text.startsWith("//", i)) {
				i = endOf(text, "\n", i + 2, false);
				type = ETokenType.COMMENT;
			} else if (text.startsWith("/*", i)) {
				i = endOf(text, "*/", i + 2, true);
				type = text.startsWith("/**", start) && i - start > 4 ? ETokenType.DOCUMENTATION_COMMENT
						: ETokenType.COMMENT;
			} else if (c == '"' || c == '\'') {
				i = i + 1;
				while (i < text.length() && text.charAt(i) != c && text.charAt(i) != '\n') {
					i += text.charAt(i) == '\\' ? 2 : 1;
				}
				i = Math.min(i + 1, text.length());
				type = ETokenType.STRING_LITERAL;
			} else if (Character.isJavaIdentifierStart(c) || Character.isDigit(c)) {
				while (i < text.length() && (Character.isJavaIdentifierPart(text.charAt(i)) || text.charAt(i) == '.'
						&& Character.isDigit(c))) {
					i++;
				}
				type = Character.isDigit(c) ? ETokenType.NUMBER : ETokenType.IDENTIFIER;
			} else {
				i++;
				type = getSingleCharType(c);
			}
			String tokenText = text.substring(start, i);
			line += (int) tokenText.chars().filter(ch -> ch == '\n').count();
			tokens.add(new Token(tokenText, type, startLine));
		}
		return tokens;
	}

	/** Returns the position after the end marker (or of it, if not included), or the text's end. */
	private static int endOf(String text, String marker, int from, boolean includeMarker) {
		int end = text.indexOf(marker, from);
		if (end < 0) {
			return text.length();
		}
		return includeMarker ? end + marker.length() : end;
	}

	/** Returns the type of a token of one character. */
	private static ETokenType getSingleCharType(char c) {
		switch (c) {
		case '{':
			return ETokenType.LBRACE;
		case '}':
			return ETokenType.RBRACE;
		case '(':
			return ETokenType.LPAREN;
		case ')':
			return ETokenType.RPAREN;
		case ';':
			return ETokenType.SEMICOLON;
		default:
			return ETokenType.OPERATOR;
		}
	}

	/** A token. */
	private static class Token implements IToken {

		/** The text. */
		private final String text;

		/** The type. */
		private final ETokenType type;

		/** The line, from 0. */
		private final int lineNumber;

		/** Constructor. */
		private Token(String text, ETokenType type, int lineNumber) {
			this.text = text;
			this.type = type;
			this.lineNumber = lineNumber;
		}

		/** {@inheritDoc} */
		@Override
		public String getText() {
			return text;
		}

		/** {@inheritDoc} */
		@Override
		public ETokenType getType() {
			return type;
		}

		/** {@inheritDoc} */
		@Override
		public int getLineNumber() {
			return lineNumber;
		}
	}
}
