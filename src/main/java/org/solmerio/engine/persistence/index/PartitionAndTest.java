/*
 * Pairs a partition name with a test's uniform path as an immutable value that Jackson writes and
 * reads through the annotated fields and constructor. Equality and hash code use both fields
 * null-safely, so instances can serve as map keys or set members.
 */
package org.solmerio.engine.persistence.index;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/** A test of a coverage partition: the partition's name and the test's uniform path. */
public class PartitionAndTest {

	/** The partition. */
	@JsonProperty("partition")
	private final String partition;

	/** The uniform path of the test. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** Constructor. */
	@JsonCreator
	public PartitionAndTest(@JsonProperty("partition") String partition,
			@JsonProperty("uniformPath") String uniformPath) {
		this.partition = partition;
		this.uniformPath = uniformPath;
	}

	/** Returns the partition. */
	public String getPartition() {
		return partition;
	}

	/** Returns the uniform path of the test. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		// Two instances whose fields are both null are equal.
		return other instanceof PartitionAndTest test && Objects.equals(test.partition, partition)
				&& Objects.equals(test.uniformPath, uniformPath);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(partition, uniformPath);
	}
}
