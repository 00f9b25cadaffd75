// Stand-in for the analysis engine's stack trace parsers: this one reads Java stack traces (the exception line and the
// "at class.method(File.java:line)" frames) and resolves each frame's file in the project.
package org.solmerio.engine.index.stacktrace.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.shared.stacktrace.component.Stacktrace;
import org.solmerio.engine.persistence.store.StorageException;

/** Parses Java stack traces. */
public class StacktraceParser {

	/** A frame line: the class, the method and the location (file and line, or e.g. "Native Method"). */
	private static final Pattern FRAME = Pattern.compile("^\\s*at\\s+([\\w$.]+)\\.([\\w$<>]+)\\(([^)]*)\\)\\s*$");

	/** The first line: the exception type, optionally followed by a colon and the message. */
	private static final Pattern EXCEPTION = Pattern.compile("^([\\w$.]+)(?::\\s*(.*))?$");

	/** The index the frames' files are looked up in. */
	private final PathLookupIndex pathLookupIndex;

	/** Constructor. */
	public StacktraceParser(PathLookupIndex pathLookupIndex) {
		this.pathLookupIndex = pathLookupIndex;
	}

	/** Parses the text; throws if it holds no frame. */
	public Stacktrace parse(String text) throws StacktraceParserException, StorageException {
		String[] lines = text.strip().split("\\R");
		Matcher exception = EXCEPTION.matcher(lines[0].strip());
		List<Stacktrace.Frame> frames = new ArrayList<>();
		for (String line : lines) {
			Matcher frame = FRAME.matcher(line);
			if (frame.matches()) {
				frames.add(createFrame(frame.group(1), frame.group(2), frame.group(3)));
			}
		}
		if (frames.isEmpty()) {
			throw new StacktraceParserException("The message holds no stack trace frame: " + lines[0]);
		}
		if (!exception.matches()) {
			return new Stacktrace(null, lines[0].strip(), frames);
		}
		return new Stacktrace(exception.group(1), exception.group(2), frames);
	}

	/** Returns the frame of the method of the class at the location ("File.java:12"). */
	private Stacktrace.Frame createFrame(String className, String methodName, String location) throws StorageException {
		String[] parts = location.split(":");
		if (!parts[0].contains(".")) {
			return new Stacktrace.Frame(className, methodName, null, -1, null);
		}
		int line = parts.length > 1 && parts[1].matches("\\d+") ? Integer.parseInt(parts[1]) : -1;
		String packagePath = "";
		if (className.contains(".")) {
			packagePath = className.substring(0, className.lastIndexOf('.')).replace('.', '/') + "/";
		}
		String uniformPath = pathLookupIndex.lookupBestPath(packagePath + parts[0]).orElse(null);
		return new Stacktrace.Frame(className, methodName, parts[0], line, uniformPath);
	}

	/** Thrown where a text is no stack trace. */
	public static class StacktraceParserException extends Exception {

		/** The version of the serialized form. */
		private static final long serialVersionUID = 1L;

		/** Constructor. */
		public StacktraceParserException(String message) {
			super(message);
		}
	}
}
