/*
 * Records one update's state and, once known, the commit time of its fetched changes, as an
 * immutable value. Jackson stores the time as the nullable commitTimeMillis number, and
 * getCommitTime converts it for callers.
 */
package com.melnevo.index.sap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.Optional;

/** The state of one update of the ABAP projects of an SAP connection, as requested through the update service. */
public class SapSystemUpdate {

	/** The states of an update. */
	public enum EUpdateState {

		/** Requested, the synchronization job has not run yet. */
		INITIATED,

		/** The changes were fetched from the SAP system; the projects analyze them. */
		UPDATING,

		/** All projects have analyzed the changes. */
		DONE,

		/** The synchronization could not run. */
		CANCELED
	}

	/** The state. */
	@JsonProperty("state")
	private final EUpdateState state;

	/** The time of the commit that holds the fetched changes (epoch millis), or null. */
	@JsonProperty("commitTimeMillis")
	private final Long commitTime;

	/** Constructor. */
	@JsonCreator
	public SapSystemUpdate(@JsonProperty("state") EUpdateState state, @JsonProperty("commitTimeMillis") Long commitTime) {
		this.state = state;
		// A null commit time is kept as given; the boxed Long is what lets the time be absent.
		this.commitTime = commitTime;
	}

	/** Returns the state. */
	public EUpdateState getState() {
		return state;
	}

	/** Returns the time of the commit that holds the fetched changes, if there is one. */
	@JsonIgnore
	public Optional<Instant> getCommitTime() {
		// Null gives an empty Optional, and 1500 gives the instant 1.5 seconds after the epoch.
		// @JsonIgnore keeps this derived getter out of the JSON, so only commitTimeMillis is
		// written.
		return Optional.ofNullable(commitTime).map(Instant::ofEpochMilli);
	}
}
