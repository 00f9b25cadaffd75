/*
 * Lists a project's metrics in the order that the values of every MetricDirectoryEntry follow:
 * position i of the schema describes value i of each entry. Metrics can be looked up by position
 * or by display name.
 */
package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/** The metrics of a project in the order of the values of each {@link MetricDirectoryEntry}. */
public class MetricDirectorySchema {

	/** The metrics. */
	@JsonProperty("entries")
	private final List<MetricDirectorySchemaEntry> entries;

	/** Constructor. */
	@JsonCreator
	public MetricDirectorySchema(@JsonProperty("entries") List<MetricDirectorySchemaEntry> entries) {
		// Copies into a new ArrayList, so the schema does not share the caller's list.
		this.entries = new ArrayList<>(entries);
	}

	/** Returns the metrics, in the order of the values. */
	public List<MetricDirectorySchemaEntry> getEntries() {
		return entries;
	}

	/** Returns the metric at the position. */
	public MetricDirectorySchemaEntry getEntry(int position) {
		// Throws IndexOutOfBoundsException for a position outside 0 to size minus one, unlike
		// MetricDirectoryEntry.getValue, which returns null.
		return entries.get(position);
	}

	/** Returns the position of the metric with the (display) name, or -1. */
	public int getValuePosition(String metricName) {
		// Scans the list in order and returns the first match; with the names A, B, B, looking up
		// B gives 1 and an unknown name gives -1.
		for (int i = 0; i < entries.size(); i++) {
			if (entries.get(i).getName().equals(metricName)) {
				return i;
			}
		}
		return -1;
	}
}
