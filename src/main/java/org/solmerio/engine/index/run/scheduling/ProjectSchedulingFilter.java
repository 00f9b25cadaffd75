/*
 * Holds the set of paused project ids, stored as a server option under OPTION_NAME.
 * modifyProjectSchedulingFilter loads the filter (or starts an empty one), applies a change and
 * writes it back; resumeProjectIfPaused is one such change.
 */
package org.solmerio.engine.index.run.scheduling;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** The projects whose analysis the scheduler holds back, kept as a server option. */
public class ProjectSchedulingFilter implements IOption {

	/** The name under which the filter is stored. */
	public static final String OPTION_NAME = "project.scheduling.filter";

	/** {@link java.io.Serializable} UID */
	private static final long serialVersionUID = 1L;

	/** The paused projects. */
	@JsonProperty("pausedProjects")
	private final Set<String> pausedProjects = new TreeSet<>();

	/** Pauses the project. */
	public void pauseProject(String projectId) {
		// The set is a TreeSet, so ids stay sorted and pausing a project twice keeps a single
		// entry.
		pausedProjects.add(projectId);
	}

	/** Returns whether the project is paused. */
	public boolean isPaused(String projectId) {
		return pausedProjects.contains(projectId);
	}

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// Always returns null, whatever the set holds.
		return null;
	}

	/** Reads the filter, lets the modifier change it and stores it again. */
	public static synchronized void modifyProjectSchedulingFilter(SchemaAwareStorageSystem globalStorageSystem,
			Consumer<ProjectSchedulingFilter> modifier) throws StorageException {
		// The method is static synchronized, so reading, changing and writing all hold the class
		// lock, and concurrent modifications within this process cannot lose each other's updates.
		ServerOptionIndex optionIndex = globalStorageSystem.openGlobalIndex(ServerOptionIndex.class, null);
		ProjectSchedulingFilter filter = optionIndex.getOption(OPTION_NAME, ProjectSchedulingFilter.class);
		if (filter == null) {
			filter = new ProjectSchedulingFilter();
		}
		modifier.accept(filter);
		optionIndex.setOption(OPTION_NAME, filter);
	}

	/** Resumes the project if it is paused. */
	public static void resumeProjectIfPaused(String projectId, SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		// Removing an id that is not paused leaves the set unchanged, yet the filter is still
		// written back.
		modifyProjectSchedulingFilter(globalStorageSystem, filter -> filter.pausedProjects.remove(projectId));
	}
}
