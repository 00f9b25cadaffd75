package com.melnevo.service.search.result;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Provide details about the hit area in the code view */
@ExportToTypeScript
public class CodeResultInfo implements IResultInfo {
	/** The first line of the code block */
	@JsonProperty("firstLine")
	private final int firstLine;

	/** Source text */
	@JsonProperty("text")
	private final String text;

	/** The offset of the first token of the code block */
	@JsonProperty("firstOffset")
	private final int firstOffset;

	/** List of all tokens of the source text, starting from first offset */
	@JsonProperty("tokens")
	final List<Integer> tokens = new ArrayList<>();

	/** Token styles */
	@JsonProperty("styles")
	final List<FormattedTokenElementInfo.TokenStyle> styles = new ArrayList<>();

	/** Constructor */
	public CodeResultInfo(String text, int firstLine, int firstOffset) {
		// The tokens and styles lists start empty. Code in this package fills them through their
		// package-private fields.
		this.text = text;
		this.firstLine = firstLine;
		this.firstOffset = firstOffset;
	}
}
