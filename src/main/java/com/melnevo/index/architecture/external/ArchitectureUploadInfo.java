/*
 * Carries one architecture upload as Jackson reads it: the uploader, the commit message, the added
 * or changed architectures as two lists matched by index, and the deleted paths. The lists are
 * stored as given, without being copied or checked.
 */
package com.melnevo.index.architecture.external;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/** An upload of architectures: who uploaded with which message, the architectures added or changed, the paths deleted. */
public class ArchitectureUploadInfo {

	/** The user who uploaded. */
	@JsonProperty("username")
	private final String username;

	/** The commit message. */
	@JsonProperty("message")
	private final String message;

	/** The uniform paths of the architectures added or changed. */
	@JsonProperty("uniformPaths")
	private final List<String> uniformPaths;

	/** The architectures (XML), parallel to the uniform paths. */
	@JsonProperty("architectures")
	private final List<String> architectures;

	/** The uniform paths of the architectures deleted. */
	@JsonProperty("deletedPaths")
	private final List<String> deletedPaths;

	/** Constructor. */
	@JsonCreator
	public ArchitectureUploadInfo(@JsonProperty("username") String username, @JsonProperty("message") String message,
			@JsonProperty("uniformPaths") List<String> uniformPaths,
			@JsonProperty("architectures") List<String> architectures,
			@JsonProperty("deletedPaths") List<String> deletedPaths) {
		this.username = username;
		this.message = message;
		this.uniformPaths = uniformPaths;
		// The architecture at index i belongs to the uniform path at index i, so both lists must
		// have the same length; applyUpload reads each text by its path's index.
		this.architectures = architectures;
		// No default is set, so a JSON body without deletedPaths leaves this field null.
		this.deletedPaths = deletedPaths;
	}

	/** Returns the user who uploaded. */
	public String getUsername() {
		return username;
	}

	/** Returns the commit message. */
	public String getMessage() {
		return message;
	}

	/** Returns the uniform paths of the architectures added or changed. */
	public List<String> getUniformPaths() {
		return uniformPaths;
	}

	/** Returns the architectures (XML), parallel to the uniform paths. */
	public List<String> getArchitectures() {
		return architectures;
	}

	/** Returns the uniform paths of the architectures deleted. */
	public List<String> getDeletedPaths() {
		return deletedPaths;
	}
}
