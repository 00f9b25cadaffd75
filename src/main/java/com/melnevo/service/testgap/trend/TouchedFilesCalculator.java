/*
 * Works out which parts of a test gap trend a commit touches, limited to paths at or below one
 * prefix. For a coverage commit, it reads the methods that uploads at the commit's timestamp
 * executed for the first time in the trend's partitions. For a code commit, it unites the files of
 * those methods with the files the repository log lists for the commit. Both results pass the same
 * prefix check.
 */
package com.melnevo.service.testgap.trend;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.trend.NewlyCoveredMethodsIndex;

import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.persistence.store.StorageException;

/** Finds what a commit changes in a test gap trend: the files a code commit changed, the methods an upload covered. */
public class TouchedFilesCalculator {

	/** The newly covered methods per upload. */
	private final NewlyCoveredMethodsIndex newlyCoveredMethodsIndex;

	/** The files changed per commit. */
	private final RepositoryLogFileIndex logFileIndex;

	/** The partitions of the trend. */
	private final List<String> partitions;

	/** The uniform path prefix of the trend. */
	private final String pathPrefix;

	/** Constructor. */
	public TouchedFilesCalculator(NewlyCoveredMethodsIndex newlyCoveredMethodsIndex, RepositoryLogFileIndex logFileIndex,
			List<String> partitions, String pathPrefix) {
		this.newlyCoveredMethodsIndex = newlyCoveredMethodsIndex;
		this.logFileIndex = logFileIndex;
		this.partitions = partitions;
		this.pathPrefix = pathPrefix;
	}

	/** Returns the methods below the prefix that the upload of the commit executed for the first time. */
	public Set<MethodLocation> calculateNewlyCoveredMethodsForCoverageCommit(CommitDescriptor commit)
			throws StorageException {
		Set<MethodLocation> methods = new HashSet<>();
		// The lookup uses the commit's timestamp together with all the trend's partitions, and
		// only methods passing the prefix check are kept.
		for (MethodLocation method : newlyCoveredMethodsIndex.getNewlyCoveredMethods(commit.getTimestamp(),
				partitions)) {
			if (isBelowPrefix(method.getUniformPath())) {
				methods.add(method);
			}
		}
		return methods;
	}

	/**
	 * Returns the files below the prefix that the code commit added, changed or deleted, and those with methods that an
	 * upload at the commit executed for the first time.
	 */
	public List<String> calculateTouchedFilesForCodeCommit(CommitDescriptor commit) throws StorageException {
		// A set collects the files, so a file touched both by a change and by new coverage appears
		// once. The returned list has no fixed order.
		Set<String> files = new HashSet<>();
		// The files of newly covered methods count as touched, so a code commit that also brings
		// coverage recalculates those files.
		for (MethodLocation method : calculateNewlyCoveredMethodsForCoverageCommit(commit)) {
			files.add(method.getUniformPath());
		}
		// The log index is queried with a one-element list holding only this commit.
		for (RepositoryLogFileEntry entry : logFileIndex.getEntriesByCommits(List.of(commit))) {
			if (isBelowPrefix(entry.getUniformPath())) {
				files.add(entry.getUniformPath());
			}
		}
		return new ArrayList<>(files);
	}

	/** Returns whether the path is the prefix or below it. */
	private boolean isBelowPrefix(String uniformPath) {
		// An empty prefix accepts every path. Example: the prefix src/app accepts src/app and
		// src/app/A.java but not src/apps/B.java.
		return pathPrefix.isEmpty() || uniformPath.equals(pathPrefix) || uniformPath.startsWith(pathPrefix + "/");
	}
}
