// Stand-in for the check framework's token interface: text, type and line of a token.
package eu.cqse.check.framework.scanner;

/** A token of a source file. */
public interface IToken {

	/** Returns the text of the token. */
	String getText();

	/** Returns the type of the token. */
	ETokenType getType();

	/** Returns the line of the token's start, counted from 0. */
	int getLineNumber();
}
