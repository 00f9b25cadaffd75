// Stand-in for the analysis engine's C preprocessor (log of macro expansion steps).
package eu.cqse.check.framework.preprocessor.c.new_c_preprocessor;

import java.io.PrintWriter;
import java.io.Writer;

/** Writes the steps of macro expansions, indented by nesting depth. */
public class MacroExpansionStepsLogger {

	/** The target. */
	private final PrintWriter writer;

	/** Constructor. */
	public MacroExpansionStepsLogger(Writer writer) {
		this.writer = new PrintWriter(writer, true);
	}

	/** Logs a step at the nesting depth. */
	public void log(int depth, String step) {
		writer.println("\t".repeat(depth) + step);
	}
}
