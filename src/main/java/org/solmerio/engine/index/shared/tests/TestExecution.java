/*
 * An immutable record of one test run, read and written by Jackson through its annotated fields
 * and constructor. getMessage wraps the nullable message in an Optional and is ignored by Jackson,
 * so the JSON keeps the plain message field rather than an Optional.
 */
package org.solmerio.engine.index.shared.tests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

/** One execution of a test: its uniform path, duration, result and message. */
public class TestExecution {

	/** The uniform path of the test. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** The duration in seconds. */
	@JsonProperty("durationSeconds")
	private final double durationSeconds;

	/** The result. */
	@JsonProperty("result")
	private final ETestExecutionResult result;

	/** The message of a failure or error, or null. */
	@JsonProperty("message")
	private final String message;

	/** Constructor. */
	@JsonCreator
	public TestExecution(@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty("durationSeconds") double durationSeconds,
			@JsonProperty("result") ETestExecutionResult result, @JsonProperty("message") String message) {
		this.uniformPath = uniformPath;
		// The duration is stored as passed, with no unit conversion; for example, 0.25 stands for
		// a quarter second.
		this.durationSeconds = durationSeconds;
		this.result = result;
		this.message = message;
	}

	/** Returns the uniform path of the test. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the duration in seconds. */
	public double getDurationSeconds() {
		return durationSeconds;
	}

	/** Returns the result. */
	public ETestExecutionResult getResult() {
		return result;
	}

	/** Returns the message of a failure or error, if any. */
	@JsonIgnore
	public Optional<String> getMessage() {
		// A null message becomes an empty Optional.
		return Optional.ofNullable(message);
	}
}
