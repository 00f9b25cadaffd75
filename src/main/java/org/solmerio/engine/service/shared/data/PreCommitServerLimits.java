/*
 * Holds the three limits of pre-commit analysis as fixed values: how many files an upload may
 * contain, how many bytes one file may have, and how many seconds must pass between two uploads by
 * one user. The class only stores and returns them; nothing here compares an upload with them.
 */
package org.solmerio.engine.service.shared.data;

/** The limits of pre-commit analysis: files per upload, bytes per file, seconds between uploads. */
public class PreCommitServerLimits {

	/** The maximum number of files. */
	private final int fileCount;

	/** The maximum size of a file in bytes. */
	private final long fileSize;

	/** The minimum time between two uploads of a user, in seconds. */
	private final int timeLimit;

	/** Constructor. */
	public PreCommitServerLimits(int fileCount, long fileSize, int timeLimit) {
		this.fileCount = fileCount;
		this.fileSize = fileSize;
		this.timeLimit = timeLimit;
	}

	/** Returns the maximum number of files. */
	public int getFileCount() {
		return fileCount;
	}

	/** Returns the maximum size of a file in bytes. */
	public long getFileSize() {
		return fileSize;
	}

	/** Returns the minimum time between two uploads, in seconds. */
	public int getTimeLimit() {
		return timeLimit;
	}
}
