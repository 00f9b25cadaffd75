/*
 * A serializable, JSON-mapped summary of an upload's processing, holding four values that the
 * public constructor sets once. The fields are protected and there is a protected no-arg
 * constructor, so subclasses and Jackson can fill them directly.
 */
package com.melnevo.index.external.status;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/** The short status of an external upload: errors, message, the latest status and whether it was an upload. */
public class ExternalAnalysisShortStatusInfo implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Whether a step failed. */
	@JsonProperty("hasErrors")
	protected boolean hasErrors;

	/** The upload message. */
	@JsonProperty("message")
	protected String message;

	/** The status of the latest step. */
	@JsonProperty("latestStatus")
	protected EExternalAnalysisProcessingStatus latestStatus;

	/** Whether the data came from an upload (rather than from the analysis itself). */
	@JsonProperty("upload")
	protected boolean upload;

	/** For JSON deserialization and subclasses. */
	protected ExternalAnalysisShortStatusInfo() {
		// Filled by Jackson or the subclass.
	}

	/** Constructor. */
	public ExternalAnalysisShortStatusInfo(boolean hasErrors, String message,
			EExternalAnalysisProcessingStatus latestStatus, boolean upload) {
		// Every argument is stored as given, with no checks, so a null message or status stays
		// null.
		this.hasErrors = hasErrors;
		this.message = message;
		this.latestStatus = latestStatus;
		this.upload = upload;
	}

	/** Returns the {@link #hasErrors}. */
	public boolean hasErrors() {
		return hasErrors;
	}

	/** Returns the {@link #message}. */
	public String getMessage() {
		return message;
	}

	/** Returns the {@link #latestStatus}. */
	public EExternalAnalysisProcessingStatus getLatestStatus() {
		return latestStatus;
	}

	/** Returns the {@link #upload}. */
	public boolean isUpload() {
		return upload;
	}
}
