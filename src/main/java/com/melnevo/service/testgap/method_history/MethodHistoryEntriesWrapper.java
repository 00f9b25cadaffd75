package com.melnevo.service.testgap.method_history;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Wrapper class to be returned by the method history API. Stores all the entries
 * of a query and encodes additional information about the cross-annotation
 * projects into the service response.
 */
@ExportToTypeScript
public class MethodHistoryEntriesWrapper {

	private static final String METHOD_ENTRIES_PROPERTY = "methodEntries";

	private static final String CROSS_ANNOTATION_PROJECTS_PROPERTY = "crossAnnotationProjects";

	/** History entries in descending order */
	@JsonProperty(METHOD_ENTRIES_PROPERTY)
	private final SortedSet<UserResolvedMethodHistoryEntry> methodEntries = new TreeSet<UserResolvedMethodHistoryEntry>()
			.descendingSet();

	/**
	 * Cross-annotation projects that were used to resolve the history. This needs
	 * to be an output type, because users may not have the required permissions to
	 * see the root report if it's part of another project, but should still be able
	 * to see why their entries might not appear in the objectList.
	 */
	@JsonProperty(CROSS_ANNOTATION_PROJECTS_PROPERTY)
	private final List<String> crossAnnotationProjects = new ArrayList<>();

    /**
     * Copies the entries into the descending set, so the order of the passed set does not matter.
     * Cross-annotation projects stay empty with this constructor.
     */
    public MethodHistoryEntriesWrapper(SortedSet<UserResolvedMethodHistoryEntry> methodEntries) {
        this.methodEntries.addAll(methodEntries);
    }

	@JsonCreator
	public MethodHistoryEntriesWrapper(
			@JsonProperty(METHOD_ENTRIES_PROPERTY) SortedSet<UserResolvedMethodHistoryEntry> methodEntries,
			@JsonProperty(CROSS_ANNOTATION_PROJECTS_PROPERTY) List<String> crossAnnotationProjects) {
		// Adding into the descending TreeSet sorts by the entries' natural order, reversed.
		// Entries that compare as equal collapse into one.
		this.methodEntries.addAll(methodEntries);
		this.crossAnnotationProjects.addAll(crossAnnotationProjects);
	}

	/** Returns the history entries of this object. */
	public SortedSet<UserResolvedMethodHistoryEntry> getMethodEntries() {
		// Returns the internal set itself, so changes by callers show up in the serialized
		// response.
		return methodEntries;
	}

	/** Returns the cross annotation projects of this object. */
	public List<String> getCrossAnnotationProjects() {
		return crossAnnotationProjects;
	}
}
