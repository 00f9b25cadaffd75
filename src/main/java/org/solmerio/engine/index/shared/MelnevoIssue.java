/*
 * Immutable value for an issue of the tracker, built by Jackson through the annotated constructor
 * or copied field by field through the protected copy constructor. The assignee and the parent id
 * may be null. toString returns only the id, so string joins and log lines show something like
 * "SHOP-12".
 */
package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** An issue of the project's issue tracker: its id, subject, status, assignee, link and parent issue. */
public class MelnevoIssue {

	/** The id in the issue tracker (e.g. "SHOP-12"). */
	@JsonProperty("id")
	private final String id;

	/** The subject. */
	@JsonProperty("subject")
	private final String subject;

	/** The status (e.g. "Open"). */
	@JsonProperty("status")
	private final String status;

	/** The user name of the assignee, or null. */
	@JsonProperty("assignee")
	private final String assignee;

	/** The link to the issue in the issue tracker. */
	@JsonProperty("url")
	private final String url;

	/** The id of the parent issue, or null. */
	@JsonProperty("parentId")
	private final String parentId;

	/** Constructor. */
	@JsonCreator
	public MelnevoIssue(@JsonProperty("id") String id, @JsonProperty("subject") String subject,
			@JsonProperty("status") String status, @JsonProperty("assignee") String assignee,
			@JsonProperty("url") String url, @JsonProperty("parentId") String parentId) {
		this.id = id;
		this.subject = subject;
		this.status = status;
		this.assignee = assignee;
		this.url = url;
		this.parentId = parentId;
	}

	/** Copy constructor. */
	protected MelnevoIssue(MelnevoIssue other) {
		// Delegates to the main constructor, so a subclass copy gets all six fields. Only the
		// references are copied; since String is immutable, the copy cannot see later changes.
		this(other.id, other.subject, other.status, other.assignee, other.url, other.parentId);
	}

	/** Returns the id. */
	public String getId() {
		return id;
	}

	/** Returns the subject. */
	public String getSubject() {
		return subject;
	}

	/** Returns the status. */
	public String getStatus() {
		return status;
	}

	/** Returns the assignee. */
	public String getAssignee() {
		return assignee;
	}

	/** Returns the link. */
	public String getUrl() {
		return url;
	}

	/** Returns the id of the parent issue, or null. */
	public String getParentId() {
		return parentId;
	}

	/** Returns the id. */
	@Override
	public String toString() {
		// Only the id is printed, so two issues with the same id but a different status look the
		// same in text.
		return id;
	}
}
