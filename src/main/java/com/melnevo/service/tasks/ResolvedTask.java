/*
 * Wraps a task with display-ready user objects and finding counts so it can be serialized as JSON.
 * The main constructor copies a given task, looks up its author, assignee and last updater through
 * a user alias lookup, and derives three counts from separately supplied lists of blacklisted and
 * non-blacklisted tracked findings. The JSON constructor rebuilds the same object from serialized
 * properties without recomputing anything. The static resolve method applies the main constructor
 * to a whole list of tasks using per-task finding maps.
 */
package com.melnevo.service.tasks;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.service.shared.data.CodeSnippet;
import org.solmerio.engine.service.shared.data.ETaskResolution;
import org.solmerio.engine.service.shared.data.ETaskStatus;
import org.solmerio.engine.service.shared.data.FindingIdWithBranch;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * A {@link Task} with resolved {@link User}s.
 */
@ExportToTypeScript
public class ResolvedTask extends Task {

	private static final long serialVersionUID = 1L;

	private static final String RESOLVED_AUTHOR_PROPERTY = "resolvedAuthor";

	private static final String RESOLVED_ASSIGNEE_PROPERTY = "resolvedAssignee";

	private static final String RESOLVED_UPDATED_BY_PROPERTY = "resolvedUpdatedBy";

	/** Property for the non-blacklisted findings that are unresolved/alive */
	private static final String OPEN_FINDINGS_COUNT_PROPERTY = "openFindingsCount";

	/** Property for the non-blacklisted findings that are resolved/not alive */
	private static final String RESOLVED_FINDINGS_COUNT_PROPERTY = "resolvedFindingsCount";

	/** Property for the number of blacklisted findings */
	private static final String BLACKLISTED_FINDINGS_COUNT_PROPERTY = "blacklistedFindingsCount";

	/**
	 * The resolved users are serialized under their own property names, next to the plain author,
	 * assignee and updater names of the task.
	 */
	@JsonProperty(RESOLVED_AUTHOR_PROPERTY)
	private final User resolvedAuthor;

	@Nullable
	@JsonProperty(RESOLVED_ASSIGNEE_PROPERTY)
	private final User resolvedAssignee;

	@JsonProperty(RESOLVED_UPDATED_BY_PROPERTY)
	private final User resolvedUpdatedBy;

	/** Number of non-blacklisted, alive findings */
	@JsonProperty(OPEN_FINDINGS_COUNT_PROPERTY)
	private final long openFindingsCount;

	/** Number of non-blacklisted, not alive findings */
	@JsonProperty(RESOLVED_FINDINGS_COUNT_PROPERTY)
	private final long resolvedFindingsCount;

	/** Number of blacklisted findings */
	@JsonProperty(BLACKLISTED_FINDINGS_COUNT_PROPERTY)
	private final long blacklistedFindingsCount;

	/** Constructor. */
	public ResolvedTask(Task task, UserAliasLookup userAliasLookup, List<TrackedFinding> nonBlacklisted,
			List<TrackedFinding> blacklisted) {
		super(task);

		// The names looked up here are read from the copy made by super(task), and each of the
		// three users is resolved independently.
		resolvedAuthor = userAliasLookup.resolveUserAndSanitize(getAuthor());
		resolvedAssignee = userAliasLookup.resolveUserAndSanitize(getAssignee());
		resolvedUpdatedBy = userAliasLookup.resolveUserAndSanitize(getUpdatedBy());

		// Blacklisted findings only feed their own count and are never split into open and
		// resolved.
		blacklistedFindingsCount = blacklisted.size();
		// A non-blacklisted finding counts as resolved when it is no longer alive.
		resolvedFindingsCount = nonBlacklisted.stream().filter(finding -> !finding.isAlive()).count();
		// Open is derived as the remainder, so open plus resolved always equals the number of
		// non-blacklisted findings; for example 5 non-blacklisted findings of which 2 are not
		// alive give resolved 2 and open 3.
		openFindingsCount = nonBlacklisted.size() - resolvedFindingsCount;
	}

	/** JSON Constructor. */
	@JsonCreator
	public ResolvedTask(@JsonProperty("id") int id,
			@JsonProperty("subject") String subject, @JsonProperty("author") String author,
			@JsonProperty("description") String description,
			@JsonProperty("assignee") String assignee,
			@JsonProperty("created") Long creationDate,
			@JsonProperty("updated") Long updateDate, @JsonProperty("status") ETaskStatus status,
			@JsonProperty("resolution") ETaskResolution resolution,
			@JsonProperty("findings") Collection<FindingIdWithBranch> findings,
			@JsonProperty("tags") Collection<String> tags,
			@JsonProperty(RESOLVED_AUTHOR_PROPERTY) User resolvedAuthor,
			@JsonProperty(RESOLVED_ASSIGNEE_PROPERTY) User resolvedAssignee,
			@JsonProperty(RESOLVED_UPDATED_BY_PROPERTY) User resolvedUpdatedBy,
			@JsonProperty(OPEN_FINDINGS_COUNT_PROPERTY) long openFindingsCount,
			@JsonProperty(RESOLVED_FINDINGS_COUNT_PROPERTY) long resolvedFindingsCount,
			@JsonProperty(BLACKLISTED_FINDINGS_COUNT_PROPERTY) long blacklistedFindingsCount,
			@JsonProperty("lastStatusUpdate") Long lastStatusUpdate,
			@JsonProperty("codeSnippets") Collection<CodeSnippet> codeSnippet) {

		// A missing findings property is replaced by an empty list before reaching the task
		// constructor; the three counts are taken as serialized and are not checked against the
		// findings.
		super(id, subject, author, description, assignee, creationDate, updateDate, status, resolution,
				Optional.ofNullable(findings).orElse(new ArrayList<>()), tags, lastStatusUpdate, codeSnippet);

		this.resolvedAuthor = resolvedAuthor;
		this.resolvedAssignee = resolvedAssignee;
		this.resolvedUpdatedBy = resolvedUpdatedBy;
		this.blacklistedFindingsCount = blacklistedFindingsCount;
		this.resolvedFindingsCount = resolvedFindingsCount;
		this.openFindingsCount = openFindingsCount;
	}

	/** Returns the number of open findings. */
	public long getOpenFindingsCount() {
		return openFindingsCount;
	}

	/** Resolves a list of tasks into a list of {@link ResolvedTask}s. */
	public static List<ResolvedTask> resolve(List<? extends Task> tasks, UserAliasLookup userAliasLookup,
			Map<Task, List<TrackedFinding>> taskToBlacklistedFindings,
			Map<Task, List<TrackedFinding>> taskToNonBlacklistedFindings) {
		// Each task is looked up in both maps by Task equality; a task absent from a map gets an
		// empty list, so its counts for that category are zero.
		return CollectionUtils.map(tasks, task -> {
			List<TrackedFinding> nonBlacklisted = taskToNonBlacklistedFindings.getOrDefault(task,
					CollectionUtils.emptyList());
			List<TrackedFinding> blacklisted = taskToBlacklistedFindings.getOrDefault(task,
					CollectionUtils.emptyList());

			return new ResolvedTask(task, userAliasLookup, nonBlacklisted, blacklisted);
		});
	}
}
