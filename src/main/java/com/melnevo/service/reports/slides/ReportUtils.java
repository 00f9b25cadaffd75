package com.melnevo.service.reports.slides;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;

/** Helpers for rendering the slides of quality reports. */
public class ReportUtils {

	/** Returns the commit at the timestamp on the branch (null for the project's default branch). */
	public static UnresolvedCommitDescriptor buildCommit(String branch, long timestamp) {
		return new UnresolvedCommitDescriptor(branch, timestamp);
	}
}
