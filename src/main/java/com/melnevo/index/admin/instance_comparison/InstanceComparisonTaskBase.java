/*
 * Holds the state shared by snapshot creations and comparisons: an id, options of type O, a
 * creation time, a status and an error message, all mapped to JSON by Jackson. A task built with
 * the two-argument constructor starts IN_PROGRESS with the current time. The triggers later call
 * setStatus once to record success or failure.
 */
package com.melnevo.index.admin.instance_comparison;

import com.fasterxml.jackson.annotation.JsonProperty;

/** A snapshot creation or comparison of instances: its id, options, when it was asked for and its state. */
public abstract class InstanceComparisonTaskBase<O> {

	/** The id. */
	@JsonProperty("id")
	private String id;

	/** The options. */
	@JsonProperty("options")
	private O options;

	/** When it was asked for (milliseconds since 1970). */
	@JsonProperty("createdOn")
	private long createdOn;

	/** The state. */
	@JsonProperty("status")
	private EInstanceComparisonStatus status = EInstanceComparisonStatus.IN_PROGRESS;

	/** Why it failed, or null. */
	@JsonProperty("errorMessage")
	private String errorMessage;

	/** Constructor for deserialization. */
	protected InstanceComparisonTaskBase() {
		// Fields are set by Jackson.
	}

	/** Constructor. */
	protected InstanceComparisonTaskBase(String id, O options) {
		this.id = id;
		this.options = options;
		// The time is stamped only here, so a task read back by Jackson keeps its stored time
		// instead of getting a new one.
		this.createdOn = System.currentTimeMillis();
	}

	/** Returns the id. */
	public String getId() {
		return id;
	}

	/** Returns the options. */
	public O getOptions() {
		return options;
	}

	/** Returns when it was asked for. */
	public long getCreatedOn() {
		return createdOn;
	}

	/** Returns the state. */
	public EInstanceComparisonStatus getStatus() {
		return status;
	}

	/** Returns why it failed, or null. */
	public String getErrorMessage() {
		return errorMessage;
	}

	/** Sets the state and, for a failure, the reason. */
	public void setStatus(EInstanceComparisonStatus status, String errorMessage) {
		// Both fields are set together, so passing null as the message clears any earlier error,
		// e.g. when a task is marked SUCCESS.
		this.status = status;
		this.errorMessage = errorMessage;
	}
}
