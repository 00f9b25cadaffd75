/*
 * Holds an element's path, text and language as final fields. The short constructor derives the
 * language from the path, while Jackson uses the full constructor, so a stored language is kept as
 * written.
 */
package org.solmerio.engine.index.shared;

import eu.cqse.check.framework.scanner.ELanguage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** An element (file) of a project's content: its uniform path, its text and its language. */
public class BasicTokenElementInfo {

	/** The uniform path. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** The text. */
	@JsonProperty("text")
	private final String text;

	/** The language, from the file extension. */
	@JsonProperty("language")
	private final ELanguage language;

	/** Constructor; the language is the one of the path's file extension. */
	public BasicTokenElementInfo(String uniformPath, String text) {
		// ELanguage.fromPath receives only the path, so the text never affects the language.
		this(uniformPath, text, ELanguage.fromPath(uniformPath));
	}

	/** Constructor. */
	@JsonCreator
	public BasicTokenElementInfo(@JsonProperty("uniformPath") String uniformPath, @JsonProperty("text") String text,
			@JsonProperty("language") ELanguage language) {
		this.uniformPath = uniformPath;
		this.text = text;
		// All three are stored as given, including null.
		this.language = language;
	}

	/** Returns the uniform path. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the text. */
	public String getText() {
		return text;
	}

	/** Returns the language, or null if it has none. */
	public ELanguage getLanguage() {
		return language;
	}
}
