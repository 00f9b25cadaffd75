package org.solmerio.engine.index.shared;

import eu.cqse.check.framework.scanner.ELanguage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** An element (file) of a project's content as read from the content index. */
public class TokenElementInfo extends BasicTokenElementInfo {

	/** Constructor; the language is the one of the path's file extension. */
	public TokenElementInfo(String uniformPath, String text) {
		super(uniformPath, text);
	}

	/** Constructor. */
	@JsonCreator
	public TokenElementInfo(@JsonProperty("uniformPath") String uniformPath, @JsonProperty("text") String text,
			@JsonProperty("language") ELanguage language) {
		super(uniformPath, text, language);
	}
}
