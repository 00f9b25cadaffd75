/*
 * Immutable, JSON-serializable description of a job: the project, the name of the trigger class
 * that does the work, the branch, an optional argument and a description. The convenience
 * constructors reduce a trigger class to its name and a commit to its branch, then delegate to the
 * Jackson creator, which stores the fields as given.
 */
package org.solmerio.engine.index.core;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.CommitDescriptor;

/** Describes a job to run for a project: the trigger class that does the work, its argument and a description. */
public class JobDescriptor {

	/** The project the job runs for. */
	@JsonProperty("project")
	private final String project;

	/** The name of the trigger class. */
	@JsonProperty("triggerClass")
	private final String triggerClass;

	/** The branch the job runs on, or null. */
	@JsonProperty("branch")
	private final String branch;

	/** The argument of the trigger, or null. */
	@JsonProperty("argument")
	private final String argument;

	/** The description. */
	@JsonProperty("description")
	private final String description;

	/** Constructor for a job on the branch of the commit, or on no particular branch if the commit is null. */
	public JobDescriptor(String project, Class<?> triggerClass, CommitDescriptor commit, String description) {
		// Jobs built this way carry no argument.
		this(project, triggerClass, commit, null, description);
	}

	/** Constructor for a job on the branch of the commit, or on no particular branch if the commit is null. */
	public JobDescriptor(String project, Class<?> triggerClass, CommitDescriptor commit, String argument,
			String description) {
		// Only the class name and the commit's branch are kept, and the commit's timestamp is
		// dropped, so jobs for two commits of one branch name the same branch. A null trigger
		// class throws a NullPointerException here.
		this(project, triggerClass.getName(), commit == null ? null : commit.getBranchName(), argument, description);
	}

	/** Constructor for deserialization. */
	@JsonCreator
	public JobDescriptor(@JsonProperty("project") String project, @JsonProperty("triggerClass") String triggerClass,
			@JsonProperty("branch") String branch, @JsonProperty("argument") String argument,
			@JsonProperty("description") String description) {
		// Every property name matches a field's JSON name, so serializing a descriptor and reading
		// it back gives the same field values.
		this.project = project;
		this.triggerClass = triggerClass;
		this.branch = branch;
		this.argument = argument;
		this.description = description;
	}

	/** Returns the branch the job runs on, or null. */
	public String getBranch() {
		return branch;
	}

	/** Returns the project. */
	public String getProject() {
		return project;
	}

	/** Returns the name of the trigger class. */
	public String getTriggerClass() {
		return triggerClass;
	}

	/** Returns the argument, or null. */
	public String getArgument() {
		return argument;
	}

	/** Returns the description. */
	public String getDescription() {
		return description;
	}
}
