package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** An element (file) of a project's content: its uniform path and its text. */
public class BasicTokenElementInfo {

	/** The uniform path. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** The text. */
	@JsonProperty("text")
	private final String text;

	/** Constructor. */
	@JsonCreator
	public BasicTokenElementInfo(@JsonProperty("uniformPath") String uniformPath, @JsonProperty("text") String text) {
		this.uniformPath = uniformPath;
		this.text = text;
	}

	/** Returns the uniform path. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the text. */
	public String getText() {
		return text;
	}
}
