/*
 * Describes a test for JSON exchange: its uniform path, source path, content and the time that
 * content last changed. The uniform path is stored as given. It is converted only when read,
 * through TestUniformPathUtils, either to a test path string or to a UniformPath.
 */
package org.solmerio.engine.sourcecode.coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * A test as a client or an upload names it: its uniform path, the path of its source file, a content that changes
 * with the test (e.g. a hash) and when that content last changed.
 */
public class TestDetails {

	/** The uniform path of the test. */
	@JsonProperty("uniformPath")
	public final String uniformPath;

	/** The path of the test's source file, or null. */
	@JsonProperty("sourcePath")
	public final String sourcePath;

	/** The content of the test, or null. */
	@JsonProperty("content")
	private final String content;

	/** The time of the last change of the content. */
	@JsonProperty("lastChangedTimestamp")
	private final long lastChangedTimestamp;

	/** Constructor. */
	@JsonCreator
	public TestDetails(@JsonProperty("uniformPath") String uniformPath, @JsonProperty("sourcePath") String sourcePath,
			@JsonProperty("content") String content, @JsonProperty("lastChangedTimestamp") long lastChangedTimestamp) {
		this.uniformPath = uniformPath;
		this.sourcePath = sourcePath;
		this.content = content;
		this.lastChangedTimestamp = lastChangedTimestamp;
	}

	/** Returns the uniform path string of the test. */
	public String getUniformPath() {
		// The public uniformPath field holds the raw value, while this getter returns the
		// converted string, so the two can differ.
		return TestUniformPathUtils.convertToTestUniformPathString(uniformPath);
	}

	/** Returns the uniform path of the test. */
	public UniformPath toUniformPath() {
		// This conversion also starts from the raw stored value, not from the string that
		// getUniformPath returns.
		return TestUniformPathUtils.convertToUniformPath(uniformPath);
	}

	/** Returns the content. */
	public String getContent() {
		return content;
	}

	/** Returns the time of the last change of the content. */
	public long getLastChangedTimestamp() {
		return lastChangedTimestamp;
	}
}
