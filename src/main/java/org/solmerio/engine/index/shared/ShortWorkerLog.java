/*
 * Extends a short log entry with optional job data. A plain entry built with the three-argument
 * constructor leaves the job fields null or 0. The entry of a finished job fills them and takes
 * its finish time from the entry's own timestamp. All fields are annotated, so Jackson writes and
 * reads them directly.
 */
package org.solmerio.engine.index.shared;

import org.solmerio.engine.core.logging.ELogLevel;

import com.fasterxml.jackson.annotation.JsonProperty;

/** The short form of an entry of a worker log; the entry of a finished job also tells which job ran and how long. */
public class ShortWorkerLog extends ShortLogEntryBase {

	/** The project of the job, or null. */
	@JsonProperty("projectName")
	private String projectName;

	/** The trigger that the job ran, or null. */
	@JsonProperty("triggerName")
	private String triggerName;

	/** The worker that ran the job, or null. */
	@JsonProperty("workerId")
	private String workerId;

	/** The commit that the job analyzed, or null. */
	@JsonProperty("analyzedCommit")
	private CommitDescriptor analyzedCommit;

	/** When the job started (milliseconds since the epoch). */
	@JsonProperty("startTime")
	private long startTime;

	/** When the job finished (milliseconds since the epoch). */
	@JsonProperty("finishTime")
	private long finishTime;

	/** The number of inputs (e.g. changed files) the job read. */
	@JsonProperty("inputDeltaSize")
	private int inputDeltaSize;

	/** Constructor for deserialization. */
	private ShortWorkerLog() {
		super();
	}

	/** Constructor. */
	public ShortWorkerLog(long timestamp, ELogLevel level, String message) {
		// Project, trigger, worker and commit stay null, and the two times and the input count
		// stay 0.
		super(timestamp, level, message);
	}

	/** Constructor of the entry of a finished job. */
	public ShortWorkerLog(long timestamp, ELogLevel level, String message, String projectName, String triggerName,
			String workerId, CommitDescriptor analyzedCommit, long startTime, int inputDeltaSize) {
		super(timestamp, level, message);
		this.projectName = projectName;
		this.triggerName = triggerName;
		this.workerId = workerId;
		this.analyzedCommit = analyzedCommit;
		this.startTime = startTime;
		// The entry's timestamp doubles as the finish time, so with timestamp 5000 and start time
		// 2000 the job ran for 3000 milliseconds.
		this.finishTime = timestamp;
		this.inputDeltaSize = inputDeltaSize;
	}

	/** Returns the project of the job, or null. */
	public String getProjectName() {
		return projectName;
	}

	/** Returns the trigger that the job ran, or null. */
	public String getTriggerName() {
		return triggerName;
	}

	/** Returns the worker that ran the job, or null. */
	public String getWorkerId() {
		return workerId;
	}

	/** Returns the commit that the job analyzed, or null. */
	public CommitDescriptor getAnalyzedCommit() {
		return analyzedCommit;
	}

	/** Returns when the job started (milliseconds since the epoch). */
	public long getStartTime() {
		return startTime;
	}

	/** Returns when the job finished (milliseconds since the epoch). */
	public long getFinishTime() {
		return finishTime;
	}

	/** Returns the number of inputs the job read. */
	public int getInputDeltaSize() {
		// Holds whatever count the caller passed; it is not derived from other fields.
		return inputDeltaSize;
	}
}
