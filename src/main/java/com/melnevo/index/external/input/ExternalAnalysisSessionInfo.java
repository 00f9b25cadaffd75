/*
 * A JSON-mapped record of one upload session, written by the import session index. Its id, commit,
 * user, message, partition and move flag are fixed in the constructor. Only two flags change: open
 * goes from true to false through setCommitted, and scheduled goes from false to true through
 * setScheduled. Neither flag can be reset, and unknown JSON properties are ignored on reading.
 */
package com.melnevo.index.external.input;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * An upload session: it collects the external analysis data of several uploads at one commit until it is committed
 * (then the analysis merges the data) or deleted.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExternalAnalysisSessionInfo {

	/** The session id. */
	@JsonProperty("sessionId")
	private String sessionId;

	/** The commit the uploads of the session are stored at. */
	@JsonProperty("commit")
	private CommitDescriptor commit;

	/** The name of the user who opened the session. */
	@JsonProperty("user")
	private String user;

	/** The upload message. */
	@JsonProperty("message")
	private String message;

	/** The partition the data is stored in. */
	@JsonProperty("partition")
	private String partition;

	/** Whether the data is moved to the newest commit of the branch. */
	@JsonProperty("moveToLastCommit")
	private boolean moveToLastCommit;

	/** Whether the session still accepts uploads, i.e. is neither committed nor deleted. */
	@JsonProperty("open")
	private boolean open = true;

	/** Whether the integration of the committed session was scheduled. */
	@JsonProperty("scheduled")
	private boolean scheduled;

	/** For JSON deserialization. */
	@SuppressWarnings("unused")
	private ExternalAnalysisSessionInfo() {
		// Filled by Jackson.
	}

	/** Constructor of an open session. */
	public ExternalAnalysisSessionInfo(String sessionId, CommitDescriptor commit, String user, String message,
			String partition, boolean moveToLastCommit) {
		// open keeps its initializer true and scheduled stays false, so every new session starts
		// open and unscheduled.
		this.sessionId = sessionId;
		this.commit = commit;
		this.user = user;
		this.message = message;
		this.partition = partition;
		this.moveToLastCommit = moveToLastCommit;
	}

	/** Returns the {@link #sessionId}. */
	public String getSessionId() {
		return sessionId;
	}

	/** Returns the {@link #commit}. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Returns the {@link #user}. */
	public String getUser() {
		return user;
	}

	/** Returns the {@link #message}. */
	public String getMessage() {
		return message;
	}

	/** Returns the {@link #partition}. */
	public String getPartition() {
		return partition;
	}

	/** Returns the {@link #moveToLastCommit}. */
	public boolean isMoveToLastCommit() {
		return moveToLastCommit;
	}

	/** Returns the {@link #open}. */
	public boolean isOpen() {
		return open;
	}

	/** Marks the session as committed: it takes no further uploads. */
	public void setCommitted() {
		// No method reopens a session, so a committed one stays closed.
		open = false;
	}

	/** Returns the {@link #scheduled}. */
	public boolean isScheduled() {
		return scheduled;
	}

	/** Marks the integration of the session as scheduled. */
	void setScheduled() {
		// This setter is package-private, so only code in this package, such as
		// markSessionAsScheduled, can set the flag.
		scheduled = true;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Relies on the commit's own toString for the commit part.
		return "Session " + sessionId + " at " + commit + " (partition " + partition + ")";
	}
}
