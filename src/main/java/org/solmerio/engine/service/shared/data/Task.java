/*
 * Holds one task of a project with its findings, tags, code snippets and comments, and is
 * serializable so it can be stored and sent whole. A deserializer fills it through the protected
 * constructor, which keeps the field defaults (status OPEN, resolution NONE, empty lists) for
 * anything absent. Code builds tasks with the full constructor or copies one with the copy
 * constructor. addComment is the only method that changes a task: it appends a comment and sets
 * the change time and the last editor together.
 */
package org.solmerio.engine.service.shared.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A task of a project: a piece of work, usually made from findings, with its status, resolution,
 * assignee, tags, code snippets and comments.
 */
public class Task implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The id, unique in the project. */
	private int id;

	/** The subject line. */
	private String subject;

	/** The user who created the task. */
	private String author;

	/** The description. */
	private String description;

	/** The assigned user, or null. */
	private String assignee;

	/** When the task was created, in milliseconds. */
	private Long created;

	/** When the task was last changed, in milliseconds. */
	private Long updated;

	/** The user who changed the task last. */
	private String updatedBy;

	/** The status. */
	private ETaskStatus status = ETaskStatus.OPEN;

	/** The resolution. */
	private ETaskResolution resolution = ETaskResolution.NONE;

	/** The findings of the task. */
	private List<FindingIdWithBranch> findings = new ArrayList<>();

	/** The tags. */
	private List<String> tags = new ArrayList<>();

	/** When the status changed last, in milliseconds. */
	private Long lastStatusUpdate;

	/** The code snippets. */
	private List<CodeSnippet> codeSnippets = new ArrayList<>();

	/** The comments, oldest first. */
	private List<Comment> comments = new ArrayList<>();

	/** Constructor for JSON. */
	protected Task() {
		// set through fields
	}

	/** Constructor. */
	public Task(int id, String subject, String author, String description, String assignee, Long created,
			Long updated, ETaskStatus status, ETaskResolution resolution, Collection<FindingIdWithBranch> findings,
			Collection<String> tags, Long lastStatusUpdate, Collection<CodeSnippet> codeSnippets) {
		this.id = id;
		this.subject = subject;
		this.author = author;
		this.description = description;
		this.assignee = assignee;
		this.created = created;
		this.updated = updated;
		// A new task counts as last changed by its author; the copy constructor overwrites this
		// with the original's value right afterwards.
		this.updatedBy = author;
		this.status = status;
		this.resolution = resolution;
		// Findings are copied into a new list, so the caller's collection is not shared. A null
		// collection throws NullPointerException here, while null tags or snippets are accepted.
		this.findings = new ArrayList<>(findings);
		// A null tags collection keeps the empty default list, so getTags does not return null
		// after this constructor; the snippets below follow the same rule.
		if (tags != null) {
			this.tags = new ArrayList<>(tags);
		}
		this.lastStatusUpdate = lastStatusUpdate;
		if (codeSnippets != null) {
			this.codeSnippets = new ArrayList<>(codeSnippets);
		}
	}

	/** Copy constructor. */
	public Task(Task task) {
		// Copies through the full constructor, which makes new lists for findings, tags and
		// snippets; the elements themselves are shared between the original and the copy.
		this(task.id, task.subject, task.author, task.description, task.assignee, task.created, task.updated,
				task.status, task.resolution, task.findings, task.tags, task.lastStatusUpdate, task.codeSnippets);
		// The full constructor sets updatedBy to the author and leaves the comments empty, so both
		// are restored from the original here. Without these two lines a copy would lose its
		// comments and its last editor.
		this.updatedBy = task.updatedBy;
		this.comments = new ArrayList<>(task.comments);
	}

	/** Returns the id. */
	public int getId() {
		return id;
	}

	/** Returns the subject. */
	public String getSubject() {
		return subject;
	}

	/** Returns the author. */
	public String getAuthor() {
		return author;
	}

	/** Returns the description. */
	public String getDescription() {
		return description;
	}

	/** Returns the assignee, or null. */
	public String getAssignee() {
		return assignee;
	}

	/** Returns when the task was created. */
	public Long getCreated() {
		return created;
	}

	/** Returns when the task was changed last. */
	public Long getUpdated() {
		return updated;
	}

	/** Returns who changed the task last. */
	public String getUpdatedBy() {
		return updatedBy;
	}

	/** Returns the status. */
	public ETaskStatus getStatus() {
		return status;
	}

	/** Returns the resolution. */
	public ETaskResolution getResolution() {
		return resolution;
	}

	/** Returns the findings. */
	public List<FindingIdWithBranch> getFindings() {
		// Returns the live list; adding to it changes the task without touching updated.
		return findings;
	}

	/** Returns the ids of the findings. */
	public Set<String> getFindingIds() {
		// Collects the ids into a set, so two findings with the same id on different branches give
		// a single entry.
		return findings.stream().map(FindingIdWithBranch::getFindingId).collect(Collectors.toSet());
	}

	/** Returns the tags. */
	public List<String> getTags() {
		return tags;
	}

	/** Returns when the status changed last. */
	public Long getLastStatusUpdate() {
		return lastStatusUpdate;
	}

	/** Returns the code snippets. */
	public List<CodeSnippet> getCodeSnippets() {
		return codeSnippets;
	}

	/** Returns the comments. */
	public List<Comment> getComments() {
		return comments;
	}

	/** Adds a comment and records the change; returns the new comment. */
	public Comment addComment(String commentAuthor, long date, String text, boolean isStatusChange) {
		// The comment's date becomes the task's change time and its author becomes the last
		// editor, so a comment dated 5000 sets updated to 5000 even if the old value was later.
		// Status and lastStatusUpdate stay unchanged even for a status-change comment; the flag is
		// only stored.
		Comment comment = new Comment(commentAuthor, date, text, isStatusChange);
		comments.add(comment);
		updated = date;
		updatedBy = commentAuthor;
		return comment;
	}

	/** A comment on a task. */
	public static class Comment implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The author. */
		private String author;

		/** When it was written, in milliseconds. */
		private long date;

		/** The text. */
		private String text;

		/** Whether the comment records a change of the status. */
		private boolean statusChange;

		/** Constructor for JSON. */
		protected Comment() {
			// set through fields
		}

		/** Constructor. */
		public Comment(String author, long date, String text, boolean statusChange) {
			this.author = author;
			this.date = date;
			this.text = text;
			this.statusChange = statusChange;
		}

		/** Returns the author. */
		public String getAuthor() {
			return author;
		}

		/** Returns when it was written. */
		public long getDate() {
			return date;
		}

		/** Returns the text. */
		public String getText() {
			return text;
		}

		/** Returns whether the comment records a change of the status. */
		public boolean isStatusChange() {
			return statusChange;
		}
	}
}
