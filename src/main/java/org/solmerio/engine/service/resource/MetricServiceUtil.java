package org.solmerio.engine.service.resource;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.MetricDirectoryEntry;

/** Helpers for the metric services. */
public class MetricServiceUtil {

	/** Returns the entries of files (no other entry lies below them) that have a value for every metric. */
	public static List<MetricDirectoryEntry> extractCompleteLeaves(List<MetricDirectoryEntry> entries) {
		// Builds the result in input order, with no duplicates unless the input repeats the same
		// object.
		List<MetricDirectoryEntry> leaves = new ArrayList<>();
		for (MetricDirectoryEntry entry : entries) {
			// The slash makes a prefix match a true child, so "a/b" lies below "a" but "a/bc" does
			// not. The empty root path matches everything, so the root is a leaf only when it is
			// the sole entry.
			String prefix = entry.getUniformPath().isEmpty() ? "" : entry.getUniformPath() + "/";
			// Each entry is compared against all others, which costs quadratic time in the number
			// of entries.
			boolean isLeaf = entries.stream().noneMatch(other -> other != entry
					&& other.getUniformPath().startsWith(prefix));
			// Entries without values are dropped even when they are leaves.
			if (isLeaf && entry.getValues() != null) {
				leaves.add(entry);
			}
		}
		return leaves;
	}
}
