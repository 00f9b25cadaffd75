/*
 * Wraps a path and text held by the base class and derives two things from the text: its
 * shallow-parsed entities and its line count. Both are recomputed on every call.
 */
package org.solmerio.engine.index.shared;

import java.util.List;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.util.ShallowParsingUtils;

import org.solmerio.lib.commons.collections.UnmodifiableList;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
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

	/** Returns the entities of the element as the shallow parser finds them in its text. */
	@JsonIgnore
	public List<ShallowEntity> getRawShallowEntities() {
		// Parses the full text anew each time; nothing is cached, so repeated calls repeat the
		// work.
		return ShallowParsingUtils.parse(getText());
	}

	/** Returns the entities of the element; the stand-in's parser reads no preprocessor tokens. */
	@JsonIgnore
	public UnmodifiableList<ShallowEntity> getShallowEntitiesWithoutPreprocessorTokens() {
		return new UnmodifiableList<>(getRawShallowEntities());
	}

	/** Returns the number of lines of the text; a line break at its end starts no further line. */
	public int calculateNumberOfLines() {
		String text = getText();
		// Without this check, an empty text would split into one empty piece and count as one
		// line.
		if (text.isEmpty()) {
			return 0;
		}
		// The limit -1 keeps trailing empty pieces, and \r\n is tried first so it counts as a
		// single break. For example, "a\nb\n" splits into three pieces, minus 1 for the final
		// break gives 2; "a\nb" gives 2; and "a\r\n" gives 1.
		return text.split("\r\n|\r|\n", -1).length - (text.endsWith("\n") || text.endsWith("\r") ? 1 : 0);
	}
}
