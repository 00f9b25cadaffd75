/*
 * Describes the process itself: its operating system pid, host, JVM start time and working
 * directory, rendered as display entries. createForCurrentProcess takes the host name from its
 * caller and reads the rest from ProcessHandle, the RuntimeMXBean and user.dir. getFragmentOrder
 * puts this section first among a process's sections.
 */
package org.solmerio.engine.index.system_info;

import java.lang.management.ManagementFactory;
import java.time.Instant;
import java.util.List;

/** System information about the process itself: its id, host, start and working directory. */
public class ProcessSystemInfoFragment extends SystemInfoFragmentBase {

	/** The operating system's process id. */
	private long pid;

	/** The name of the host the process runs on. */
	private String hostName;

	/** When the process (its JVM) started (milliseconds since the epoch). */
	private long startTimestamp;

	/** The working directory of the process. */
	private String workingDirectory;

	/** Constructor for deserialization. */
	private ProcessSystemInfoFragment() {
		// Fields are set by Jackson.
	}

	/** Constructor. */
	public ProcessSystemInfoFragment(String processId, long updateTimestamp, long updateIntervalMillis, long pid,
			String hostName, long startTimestamp, String workingDirectory) {
		super(processId, updateTimestamp, updateIntervalMillis);
		this.pid = pid;
		this.hostName = hostName;
		this.startTimestamp = startTimestamp;
		this.workingDirectory = workingDirectory;
	}

	/** Creates the fragment of the current process as of now. */
	public static ProcessSystemInfoFragment createForCurrentProcess(String processId, String hostName, long now,
			long updateIntervalMillis) {
		// getStartTime is in milliseconds since the epoch, the same unit as the update timestamp,
		// so the two can be subtracted for the uptime.
		return new ProcessSystemInfoFragment(processId, now, updateIntervalMillis, ProcessHandle.current().pid(),
				hostName, ManagementFactory.getRuntimeMXBean().getStartTime(), System.getProperty("user.dir"));
	}

	/** {@inheritDoc} */
	@Override
	public int getFragmentOrder() {
		return 1;
	}

	/** {@inheritDoc} */
	@Override
	public String getFragmentCaption() {
		return "Process";
	}

	/** {@inheritDoc} */
	@Override
	public List<SystemInfoEntry> convertToKeyValuePairs() {
		// The pid is passed as text, so its entry carries no number and skips the fraction
		// formatting. Uptime is measured up to the fragment's update timestamp, not up to the time
		// of reading, e.g. 5,400,000 ms give 1.5 h. The start time is printed as an ISO-8601
		// instant.
		return List.of(new SystemInfoEntry("Process ID", String.valueOf(pid)),
				new SystemInfoEntry("Host Name", hostName),
				new SystemInfoEntry("Start Time", Instant.ofEpochMilli(startTimestamp).toString()),
				new SystemInfoEntry("Uptime (h)", (getUpdateTimestamp() - startTimestamp) / 3_600_000.0),
				new SystemInfoEntry("Working Directory", workingDirectory));
	}
}
