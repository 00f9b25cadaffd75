/*
 * Holds the full status of the external uploads at one commit on top of the inherited short status
 * fields. addProcessingStep appends a step and at the same time updates the inherited latest
 * status and error flag, so toShortStatus always reflects the steps added so far. Partitions keep
 * their first-insertion order and drop duplicates because they live in a LinkedHashSet. Jackson
 * fills all fields through the private no-argument constructor, while code builds instances with a
 * commit and the upload flag.
 */
package com.melnevo.index.external.status;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;

/** The full status of the external uploads at one commit: its partitions and every processing step with its log. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExternalAnalysisStatusInfo extends ExternalAnalysisShortStatusInfo {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The commit. */
	@JsonProperty("commit")
	private CommitDescriptor commit;

	/** The partitions the uploads went into. */
	@JsonProperty("partitions")
	private final Set<String> partitions = new LinkedHashSet<>();

	/** The processing steps, oldest first. */
	@JsonProperty("processingSteps")
	private final List<ExternalAnalysisProcessingStepInfo> processingSteps = new ArrayList<>();

	/** For JSON deserialization. */
	@SuppressWarnings("unused")
	private ExternalAnalysisStatusInfo() {
		// Filled by Jackson.
	}

	/** Constructor. */
	public ExternalAnalysisStatusInfo(CommitDescriptor commit, boolean upload) {
		this.commit = commit;
		// The upload field is inherited and not declared here, so this constructor is the only
		// place in the class that sets it.
		this.upload = upload;
	}

	/** Returns the {@link #commit}. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Returns the {@link #partitions}. */
	public Set<String> getPartitions() {
		// Returns the live set, not a copy, so changes by callers show up in this status and in
		// its JSON.
		return partitions;
	}

	/** Adds a partition. */
	public void addPartition(String partition) {
		// A partition added twice is kept once, in the position where it was first added.
		partitions.add(partition);
	}

	/** Sets the {@link #message}. */
	public void setMessage(String message) {
		this.message = message;
	}

	/** Adds a processing step; it becomes the latest status, and a failed step marks the status as erroneous. */
	public void addProcessingStep(ExternalAnalysisProcessingStepInfo step) {
		processingSteps.add(step);
		// The latest status is always that of the last step added, whatever its success, so steps
		// must be added oldest first to match the list order.
		latestStatus = step.getStatus();
		// The compound OR keeps the flag set once any step has failed; a later successful step
		// never clears it.
		hasErrors |= !step.isSuccess();
	}

	/** Returns the short form of the status. */
	public ExternalAnalysisShortStatusInfo toShortStatus() {
		// Builds a new short status from the current inherited values, so later steps added here
		// do not reach the returned object.
		return new ExternalAnalysisShortStatusInfo(hasErrors, message, latestStatus, upload);
	}
}
