/*
 * Holds a parsed stack trace: the exception type and message, and the list of Frame objects. Each
 * frame names the class, method, file and line, plus the matching project path. Both classes are
 * built by Jackson through their annotated constructors and written back through the annotated
 * final fields.
 */
package org.solmerio.engine.index.shared.stacktrace.component;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/** A parsed stack trace: the exception with its message and the frames of the call stack, innermost first. */
public class Stacktrace {

	/** The type of the exception, or null. */
	@JsonProperty("exceptionType")
	private final String exceptionType;

	/** The message of the exception, or null. */
	@JsonProperty("message")
	private final String message;

	/** The frames. */
	@JsonProperty("frames")
	private final List<Frame> frames;

	/** Constructor. */
	@JsonCreator
	public Stacktrace(@JsonProperty("exceptionType") String exceptionType, @JsonProperty("message") String message,
			@JsonProperty("frames") List<Frame> frames) {
		this.exceptionType = exceptionType;
		this.message = message;
		// The list is stored as given, not copied, and may be null.
		this.frames = frames;
	}

	/** A frame: the called method, its file and line, and the file's uniform path in the project if found. */
	public static class Frame {

		/** The qualified name of the class. */
		@JsonProperty("className")
		private final String className;

		/** The name of the method. */
		@JsonProperty("methodName")
		private final String methodName;

		/** The name of the file, or null. */
		@JsonProperty("fileName")
		private final String fileName;

		/** The line, or -1. */
		@JsonProperty("line")
		private final int line;

		/** The uniform path of the file in the project, or null. */
		@JsonProperty("uniformPath")
		private final String uniformPath;

		/** Constructor. */
		@JsonCreator
		public Frame(@JsonProperty("className") String className, @JsonProperty("methodName") String methodName,
				@JsonProperty("fileName") String fileName, @JsonProperty("line") int line,
				@JsonProperty("uniformPath") String uniformPath) {
			this.className = className;
			this.methodName = methodName;
			this.fileName = fileName;
			// A line of -1 means none is known; it and the other values are stored without checks.
			this.line = line;
			// Stays null when the file was not matched to a project path.
			this.uniformPath = uniformPath;
		}
	}
}
