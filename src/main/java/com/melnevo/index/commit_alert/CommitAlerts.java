/*
 * Holds the alert messages raised for one commit, mapped by Jackson; only their count is exposed.
 */
package com.melnevo.index.commit_alert;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The alerts that the analysis raised for one commit. */
public class CommitAlerts {

	/** The alert messages. */
	@JsonProperty("alerts")
	private final List<String> alerts;

	/** Constructor. */
	@JsonCreator
	public CommitAlerts(@JsonProperty("alerts") List<String> alerts) {
		// The list is copied, so later changes to the caller's list do not change the count. A
		// null list makes the ArrayList constructor throw NullPointerException.
		this.alerts = new ArrayList<>(alerts);
	}

	/** Returns the number of alerts. */
	public int getAlertCount() {
		return alerts.size();
	}
}
