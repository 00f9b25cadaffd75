/*
 * Pairs a test execution with the partition and commit it was uploaded for, the commits of the
 * executions before it, and a flag for executions created for merges. Identity rests only on
 * commit, partition and the test's uniform path. Because of this, equals and hashCode treat two
 * uploads of the same test at the same commit and partition as one, whatever their result or
 * predecessors.
 */
package org.solmerio.engine.index.shared.tests;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.index.shared.CommitDescriptor;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A test execution as uploaded to a partition at a commit, with the commits of the executions it follows (one
 * normally, several for a merge).
 */
public class TestExecutionWithPartition {

	/** The execution. */
	@JsonProperty("testExecution")
	private final TestExecution testExecution;

	/** The partition. */
	@JsonProperty("partition")
	private final String partition;

	/** The commit of the upload. */
	@JsonProperty("commit")
	private final CommitDescriptor commit;

	/** The commits of the preceding executions of the test. */
	@JsonProperty("predecessorCommits")
	private final List<CommitDescriptor> predecessorCommits;

	/** Whether the execution was only made up to join the histories of a merge. */
	@JsonProperty("artificialMergeTestExecution")
	private final boolean artificialMergeTestExecution;

	/** Constructor. */
	@JsonCreator
	public TestExecutionWithPartition(@JsonProperty("testExecution") TestExecution testExecution,
			@JsonProperty("partition") String partition, @JsonProperty("commit") CommitDescriptor commit,
			@JsonProperty("predecessorCommits") List<CommitDescriptor> predecessorCommits,
			@JsonProperty("artificialMergeTestExecution") boolean artificialMergeTestExecution) {
		this.testExecution = testExecution;
		this.partition = partition;
		this.commit = commit;
		// A null list becomes a new empty list; a given list is kept itself, so later changes by
		// the caller show up here.
		this.predecessorCommits = predecessorCommits == null ? new ArrayList<>() : predecessorCommits;
		this.artificialMergeTestExecution = artificialMergeTestExecution;
	}

	/** Returns the execution. */
	public TestExecution getTestExecution() {
		return testExecution;
	}

	/** Returns the partition. */
	public String getPartition() {
		return partition;
	}

	/** Returns the commit of the upload. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Returns the commits of the preceding executions of the test. */
	public List<CommitDescriptor> getPredecessorCommits() {
		return predecessorCommits;
	}

	/** Returns whether the execution was only made up to join the histories of a merge. */
	public boolean isArtificialMergeTestExecution() {
		return artificialMergeTestExecution;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		// Duration, result, message, predecessors and the merge flag are ignored. The same path,
		// commit and partition with PASSED in one and FAILURE in the other are therefore equal, so
		// a HashSet keeps only the first one added.
		return other instanceof TestExecutionWithPartition execution && execution.commit.equals(commit)
				&& Objects.equals(execution.partition, partition)
				&& Objects.equals(execution.testExecution.getUniformPath(), testExecution.getUniformPath());
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Hashes the same three values that equals compares, so equal objects get equal hash
		// codes.
		return Objects.hash(commit, partition, testExecution.getUniformPath());
	}
}
