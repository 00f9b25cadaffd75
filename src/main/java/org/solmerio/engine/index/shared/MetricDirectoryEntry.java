package org.solmerio.engine.index.shared;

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
