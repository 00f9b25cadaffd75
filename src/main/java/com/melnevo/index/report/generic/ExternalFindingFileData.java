package com.melnevo.index.report.generic;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.service.api.util.IExternalUploadRequestPart;

/** The uploaded findings of one file: its path and the findings with their type, message and lines. */
public class ExternalFindingFileData implements IExternalUploadRequestPart {

	/** The path of the file, as the tool names it. */
	@JsonProperty("path")
	String path;

	/** The findings of the file. */
	@JsonProperty("findings")
	List<ExternalFindingData> findings = new ArrayList<>();

	/** One uploaded finding. */
	public static class ExternalFindingData {

		/** The type id, which an external findings description must describe. */
		@JsonProperty("findingTypeId")
		String findingTypeId;

		/** The message. */
		@JsonProperty("message")
		String message;

		/** The first line (1-based). */
		@JsonProperty("startLine")
		int startLine;

		/** The last line (1-based). */
		@JsonProperty("endLine")
		int endLine;
	}
}
