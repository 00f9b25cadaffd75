/*
 * A project option holding one regular expression. validate checks that the expression compiles,
 * and the predicate method turns it into a test on library names.
 */
package com.melnevo.index.simulink.option;

import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;

/** The project option naming the Simulink libraries whose blocks are shown without their content. */
public class SimulinkOpaqueLibrariesOption implements IOption {

	/** {@link java.io.Serializable} UID */
	private static final long serialVersionUID = 1L;

	/** The regular expression of the opaque library names; empty for none. */
	@OptionFieldDescription(description = "Regular expression of the names of the opaque Simulink libraries.")
	public String opaqueLibrariesPattern = "";

	/** {@inheritDoc} */
	@Override
	public String validate() {
		try {
			// Compiling is the whole check. A syntax error surfaces as PatternSyntaxException, a
			// subclass of IllegalArgumentException, and its message becomes the returned error.
			Pattern.compile(opaqueLibrariesPattern);
			return null;
		} catch (IllegalArgumentException e) {
			return "Invalid pattern: " + e.getMessage();
		}
	}

	/** Returns whether a library name is opaque. */
	public Predicate<String> getOpaqueLibrariesPatternAsPredicate() {
		if (opaqueLibrariesPattern == null || opaqueLibrariesPattern.isEmpty()) {
			// An empty pattern marks no library as opaque, rather than matching only the empty
			// name.
			return name -> false;
		}
		// asMatchPredicate needs the whole name to match, so "lib" does not mark "mylib" opaque.
		return Pattern.compile(opaqueLibrariesPattern).asMatchPredicate();
	}
}
