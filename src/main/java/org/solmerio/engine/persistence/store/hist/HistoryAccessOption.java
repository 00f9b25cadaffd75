/*
 * Holds the branch, read time and optional write time that a historized view uses, and is built
 * only through the static factories. A head read is encoded as a read time of Long.MAX_VALUE, so
 * it sees every version. An option without a write time records each write at the current clock
 * time.
 */
package org.solmerio.engine.persistence.store.hist;

/**
 * How a historized store is accessed: the branch (null for unbranched data), the time to read at
 * and, for writes, the time of the commit that a write belongs to.
 */
public class HistoryAccessOption {

	/** The timestamp that stands for the head of a branch. */
	public static final long HEAD = Long.MAX_VALUE;

	/** The branch, or null for unbranched access. */
	private final String branchName;

	/** Values written at or before this time are visible. */
	private final long readTimestamp;

	/** The time a write is recorded at, or null if this option is only for reading. */
	private final Long writeTimestamp;

	/** Constructor. */
	private HistoryAccessOption(String branchName, long readTimestamp, Long writeTimestamp) {
		this.branchName = branchName;
		this.readTimestamp = readTimestamp;
		this.writeTimestamp = writeTimestamp;
	}

	/** Reads the head of the branch. */
	public static HistoryAccessOption readHead(String branchName) {
		return new HistoryAccessOption(branchName, HEAD, null);
	}

	/** Reads the head of unbranched data. */
	public static HistoryAccessOption readHeadUnbranched() {
		return new HistoryAccessOption(null, HEAD, null);
	}

	/** Reads the branch as it was at the timestamp. */
	public static HistoryAccessOption readTimestamp(String branchName, long timestamp) {
		return new HistoryAccessOption(branchName, timestamp, null);
	}

	/** Reads unbranched data as it was at the timestamp. */
	public static HistoryAccessOption readTimestampUnbranched(long timestamp) {
		return new HistoryAccessOption(null, timestamp, null);
	}

	/** Returns the read timestamp, or the current time when reading the head. */
	public long getTimestampOrNow() {
		if (isReadHead()) {
			// HEAD is no usable point in time, so the current clock time is returned instead.
			return System.currentTimeMillis();
		}
		return readTimestamp;
	}

	/** Returns the option that reads unbranched data as of this option's read time. */
	public HistoryAccessOption cloneToUnbranchedAccessOption() {
		return new HistoryAccessOption(null, readTimestamp, null);
	}

	/** Reads the head of the branch and records writes at the timestamp. */
	public static HistoryAccessOption readHeadWriteTimestamp(String branchName, long timestamp) {
		return new HistoryAccessOption(branchName, HEAD, timestamp);
	}

	/**
	 * Returns an option of the branch that reads at the timestamp and writes like this one; a head read stays a head
	 * read.
	 */
	public HistoryAccessOption cloneWithNewTimestamp(String branchName, long timestamp) {
		// Example: a head option cloned with time 500 still reads at HEAD, while a read at 100
		// becomes a read at 500. The write time is carried over unchanged, null included.
		return new HistoryAccessOption(branchName, isReadHead() ? HEAD : timestamp, writeTimestamp);
	}

	/** Returns the branch, or null for unbranched access. */
	public String getBranchName() {
		return branchName;
	}

	/** Returns the time that is read at. */
	public long getReadTimestamp() {
		return readTimestamp;
	}

	/** Returns the time that is read at ({@link #HEAD} for the head). */
	public long getTimestamp() {
		return readTimestamp;
	}

	/** Returns whether the head is read. */
	public boolean isReadHead() {
		return readTimestamp == HEAD;
	}

	/** Returns the time writes are recorded at; writes without one are recorded now. */
	public long getWriteTimestamp() {
		if (writeTimestamp == null) {
			// Without a fixed write time the clock is read on each call, so two writes through the
			// same option may get different times.
			return System.currentTimeMillis();
		}
		return writeTimestamp;
	}

	@Override
	public String toString() {
		// Example: branch "main" at the head prints "main:HEAD"; unbranched data at 1700 prints
		// "1700".
		return (branchName == null ? "" : branchName + ":") + (readTimestamp == HEAD ? "HEAD" : readTimestamp);
	}
}
