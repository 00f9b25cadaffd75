package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** An element (file) of a project's content as read from the content index. */
public class TokenElementInfo extends BasicTokenElementInfo {

	/** Constructor. */
	@JsonCreator
	public TokenElementInfo(@JsonProperty("uniformPath") String uniformPath, @JsonProperty("text") String text) {
		super(uniformPath, text);
	}
}
