// Stand-in for the analysis engine's entry to its stack trace parsers: it hands the text to the one parser of this
// build, for Java stack traces.
package org.solmerio.engine.index.stacktrace;

import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.shared.stacktrace.component.Stacktrace;
import org.solmerio.engine.index.stacktrace.parser.StacktraceParser;
import org.solmerio.engine.persistence.store.StorageException;

/** Parses stack traces. */
public class StacktraceParserFacade {

	/** Parses the stack trace and resolves its files to uniform paths of the project. */
	public static Stacktrace parseStacktraceWithUniformPath(String text, PathLookupIndex pathLookupIndex)
			throws StacktraceParser.StacktraceParserException, StorageException {
		return new StacktraceParser(pathLookupIndex).parse(text);
	}
}
