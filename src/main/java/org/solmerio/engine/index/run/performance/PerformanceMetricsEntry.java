package org.solmerio.engine.index.run.performance;

/** One sample of the performance metrics of this process. */
public class PerformanceMetricsEntry {

	/** The time of the sample, in milliseconds since the epoch. */
	public long timestamp;

	/** The used heap memory, in MB. */
	public long usedMemoryMb;

	/** The maximal heap memory, in MB. */
	public long maxMemoryMb;

	/** The system load average of the last minute (negative if unknown). */
	public double systemLoad;

	/** The number of live threads. */
	public int threadCount;
}
