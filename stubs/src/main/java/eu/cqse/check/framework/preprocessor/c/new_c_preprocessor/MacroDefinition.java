// Stand-in for the analysis engine's C preprocessor (object-like macro definition).
package eu.cqse.check.framework.preprocessor.c.new_c_preprocessor;

import java.util.List;

import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.TokenStreamTextUtils;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/** An object-like macro: its name, its replacement tokens and where it was defined (null for default defines). */
public class MacroDefinition {

	/** The name of the macro. */
	public final String macroName;

	/** The location of the #define, or null for a define of the analysis profile or compile command. */
	public final TextRegionLocation macroDeclarationLocation;

	/** The replacement tokens. */
	public final List<IToken> replacement;

	/** Constructor. */
	public MacroDefinition(String macroName, TextRegionLocation macroDeclarationLocation, List<IToken> replacement) {
		this.macroName = macroName;
		this.macroDeclarationLocation = macroDeclarationLocation;
		this.replacement = replacement;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "#define " + macroName + " " + TokenStreamTextUtils.concatTokenTexts(replacement, " ");
	}
}
