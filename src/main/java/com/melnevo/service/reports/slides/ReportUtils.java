/*
 * Static helpers that turn a slide's project-branch-path into the values rendering needs: the path
 * as a UniformPath, a branch name, and an unresolved commit descriptor for a branch and timestamp.
 */
package com.melnevo.service.reports.slides;

import com.melnevo.index.quality_report.slides.ProjectBranchPath;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Helpers for rendering the slides of quality reports. */
public class ReportUtils {

	/** Returns the commit at the timestamp on the branch (null for the project's default branch). */
	public static UnresolvedCommitDescriptor buildCommit(String branch, long timestamp) {
		return new UnresolvedCommitDescriptor(branch, timestamp);
	}

	/** Returns the path the slide shows. */
	public static UniformPath determineUniformPath(ProjectBranchPath projectBranchPath) {
		return UniformPath.valueOf(projectBranchPath.getPath());
	}

	/** Returns the branch the slide shows: its own, or else the project's default branch. */
	public static String determineBranch(IStorageInfo storageInfo, ProjectBranchPath projectBranchPath)
			throws StorageException {
		// An explicit branch wins, even an empty string. Only null leads to looking up the default
		// branch, which reads project storage and may throw StorageException.
		if (projectBranchPath.getBranch() != null) {
			return projectBranchPath.getBranch();
		}
		return ApiBase.getDefaultBranchName(storageInfo.getProjectStorageSystem());
	}
}
