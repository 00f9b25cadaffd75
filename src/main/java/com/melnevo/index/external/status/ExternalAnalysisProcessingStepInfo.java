/*
 * A serializable, JSON-mapped record of one processing step. Its status and success are set at
 * construction, and its log grows through addMessages; unknown JSON properties are ignored.
 */
package com.melnevo.index.external.status;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** One processing step of an external upload: its status, whether it succeeded, the time and its log. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExternalAnalysisProcessingStepInfo implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The status the step reached. */
	@JsonProperty("status")
	private EExternalAnalysisProcessingStatus status;

	/** Whether the step succeeded. */
	@JsonProperty("success")
	private boolean success;

	/** When the step ended. */
	@JsonProperty("timestamp")
	private long timestamp = System.currentTimeMillis();

	/** The log of the step. */
	@JsonProperty("messages")
	private final List<String> messages = new ArrayList<>();

	/** For JSON deserialization. */
	@SuppressWarnings("unused")
	private ExternalAnalysisProcessingStepInfo() {
		// Filled by Jackson.
	}

	/** Constructor. */
	public ExternalAnalysisProcessingStepInfo(EExternalAnalysisProcessingStatus status, boolean success) {
		// The timestamp is not a parameter but the creation time from the field initializer; an
		// object read from JSON without a timestamp keeps the time at which it was read.
		this.status = status;
		this.success = success;
	}

	/** Adds messages to the log. */
	public void addMessages(List<String> messages) {
		// Appends in the given order and keeps the earlier messages.
		this.messages.addAll(messages);
	}

	/** Returns the {@link #status}. */
	public EExternalAnalysisProcessingStatus getStatus() {
		return status;
	}

	/** Returns the {@link #success}. */
	public boolean isSuccess() {
		return success;
	}
}
