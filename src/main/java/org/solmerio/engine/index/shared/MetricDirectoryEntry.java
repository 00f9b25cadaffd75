package org.solmerio.engine.index.shared;

import java.util.Arrays;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The metric values of a file or folder, in the order of the {@link MetricDirectorySchema}. */
public class MetricDirectoryEntry {

	/** The uniform path. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** The values. */
	@JsonProperty("values")
	private final double[] values;

	/** Constructor. */
	@JsonCreator
	public MetricDirectoryEntry(@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty("values") double[] values) {
		this.uniformPath = uniformPath;
		this.values = values;
	}

	/** Whether the entry is a folder's, i.e. has entries below it. */
	@JsonProperty("hasChildren")
	private boolean hasChildren;

	/** Constructor of a folder's entry ({@code hasChildren}) or a file's. */
	public MetricDirectoryEntry(String uniformPath, double[] values, boolean hasChildren) {
		this(uniformPath, values);
		this.hasChildren = hasChildren;
	}

	/** Returns whether the entry is a folder's, i.e. has entries below it. */
	public boolean hasChildren() {
		return hasChildren;
	}

	/** Returns whether a value of the entry was not computed (is NaN). */
	public boolean isIncomplete() {
		return Arrays.stream(values).anyMatch(Double::isNaN);
	}

	/** Returns the uniform path. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the values. */
	public double[] getValues() {
		return values;
	}

	/** Returns the value at the position of the schema, or null if the entry has none there. */
	public Object getValue(int position) {
		if (values == null || position < 0 || position >= values.length) {
			return null;
		}
		return values[position];
	}
}
