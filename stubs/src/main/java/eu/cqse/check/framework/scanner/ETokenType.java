// Stand-in for the check framework's token types: the few kinds that the scanner stand-in tells apart.
package eu.cqse.check.framework.scanner;

/** The kinds of tokens. */
public enum ETokenType {

	/** A name or keyword. */
	IDENTIFIER,

	/** A number. */
	NUMBER,

	/** A string or character literal. */
	STRING_LITERAL,

	/** A line or block comment. */
	COMMENT,

	/** A block comment that starts with two stars. */
	DOCUMENTATION_COMMENT,

	/** An opening brace. */
	LBRACE,

	/** A closing brace. */
	RBRACE,

	/** An opening parenthesis. */
	LPAREN,

	/** A closing parenthesis. */
	RPAREN,

	/** A semicolon. */
	SEMICOLON,

	/** Any other character. */
	OPERATOR,

	/** A whole line of a language that is read line by line. */
	LINE
}
