/*
 * Holds one path's metric values in an array whose positions match the schema's entries, plus a
 * flag that marks folders. The values are plain objects whose kind follows the schema's value
 * types. The constructors take raw objects, doubles that get boxed, or a schema that yields an
 * all-null array of the right size. withValues makes a copy with new values but the same path and
 * folder flag.
 */
package org.solmerio.engine.index.shared;

import java.util.Arrays;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The metric values of a file or folder, in the order of the {@link MetricDirectorySchema}. */
public class MetricDirectoryEntry {

	/** The uniform path. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** The values: numbers, assessments or timestamps, by the value types of the schema. */
	@JsonProperty("values")
	private final Object[] values;

	/** Constructor. */
	@JsonCreator
	public MetricDirectoryEntry(@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty("values") Object[] values) {
		this.uniformPath = uniformPath;
		this.values = values;
	}

	/** Constructor of numeric values. */
	public MetricDirectoryEntry(String uniformPath, double[] values) {
		// Each double is boxed to a Double, so NaN values survive and isIncomplete can find them.
		this(uniformPath, Arrays.stream(values).boxed().toArray());
	}

	/** Constructor of an entry without values for the metrics of the schema. */
	public MetricDirectoryEntry(String uniformPath, MetricDirectorySchema schema) {
		// Every slot starts as null, one per metric of the schema; e.g. a schema of 4 metrics
		// gives 4 nulls.
		this(uniformPath, new Object[schema.getEntries().size()]);
	}

	/** Whether the entry is a folder's, i.e. has entries below it. */
	@JsonProperty("hasChildren")
	private boolean hasChildren;

	/** Constructor of a folder's entry ({@code hasChildren}) or a file's. */
	public MetricDirectoryEntry(String uniformPath, double[] values, boolean hasChildren) {
		this(uniformPath, values);
		// Set after delegating, because the delegated constructors leave the flag false.
		this.hasChildren = hasChildren;
	}

	/** Returns whether the entry is a folder's, i.e. has entries below it. */
	public boolean hasChildren() {
		return hasChildren;
	}

	/** Returns whether a value of the entry was not computed (is NaN). */
	public boolean isIncomplete() {
		// Only a Double that is NaN counts; nulls and values of other kinds are ignored, so an
		// entry built from a schema, with all slots null, is not incomplete.
		return Arrays.stream(values).anyMatch(value -> value instanceof Double && ((Double) value).isNaN());
	}

	/** Returns an entry of the same path, of a folder or not as this one, with the values. */
	public MetricDirectoryEntry withValues(Object[] values) {
		MetricDirectoryEntry entry = new MetricDirectoryEntry(uniformPath, values);
		// Copies the flag, which the delegated constructor would otherwise leave false.
		entry.hasChildren = hasChildren;
		return entry;
	}

	/** Returns the uniform path. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the values. */
	public Object[] getValues() {
		// Returns the internal array, so writes by the caller change this entry.
		return values;
	}

	/** Returns the value at the position of the schema, or null if the entry has none there. */
	public Object getValue(int position) {
		// Covers a missing array and out-of-range positions; e.g. the -1 that getValuePosition
		// returns for an unknown metric yields null here rather than an exception.
		if (values == null || position < 0 || position >= values.length) {
			return null;
		}
		return values[position];
	}
}
