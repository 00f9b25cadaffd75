/*
 * Captures the operating system's name, version, architecture and one-minute load average for a
 * process, and turns them into display entries. createForCurrentProcess reads the os.* system
 * properties and the platform OperatingSystemMXBean at call time. convertToKeyValuePairs renders
 * the stored values later, possibly in another process after JSON reading. getFragmentOrder places
 * this section third, after the process and Java sections.
 */
package org.solmerio.engine.index.system_info;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

/** System information about the operating system a process runs on: name, version, load. */
public class OperatingSystemInfoFragment extends SystemInfoFragmentBase {

	/** The name of the operating system. */
	private String name;

	/** The version of the operating system. */
	private String version;

	/** The architecture. */
	private String architecture;

	/** The system load average of the last minute, or negative if not available. */
	private double systemLoadAverage;

	/** Constructor for deserialization. */
	private OperatingSystemInfoFragment() {
		// Fields are set by Jackson.
	}

	/** Constructor. */
	public OperatingSystemInfoFragment(String processId, long updateTimestamp, long updateIntervalMillis,
			String name, String version, String architecture, double systemLoadAverage) {
		super(processId, updateTimestamp, updateIntervalMillis);
		this.name = name;
		this.version = version;
		this.architecture = architecture;
		this.systemLoadAverage = systemLoadAverage;
	}

	/** Creates the fragment of the current process as of now. */
	public static OperatingSystemInfoFragment createForCurrentProcess(String processId, long now,
			long updateIntervalMillis) {
		// getSystemLoadAverage returns a negative value on platforms where no load average is
		// available; convertToKeyValuePairs turns that case into text.
		return new OperatingSystemInfoFragment(processId, now, updateIntervalMillis, System.getProperty("os.name"),
				System.getProperty("os.version"), System.getProperty("os.arch"),
				ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage());
	}

	/** {@inheritDoc} */
	@Override
	public int getFragmentOrder() {
		return 3;
	}

	/** {@inheritDoc} */
	@Override
	public String getFragmentCaption() {
		return "Operating System";
	}

	/** {@inheritDoc} */
	@Override
	public List<SystemInfoEntry> convertToKeyValuePairs() {
		List<SystemInfoEntry> entries = new ArrayList<>();
		entries.add(new SystemInfoEntry("OS Name", name));
		entries.add(new SystemInfoEntry("OS Version", version));
		entries.add(new SystemInfoEntry("OS Architecture", architecture));
		// Any negative value, not only -1, counts as unavailable and becomes text without a
		// number; zero is a real load and is shown as 0.
		if (systemLoadAverage < 0) {
			entries.add(new SystemInfoEntry("System Load Average", "not available"));
		} else {
			entries.add(new SystemInfoEntry("System Load Average", systemLoadAverage));
		}
		return entries;
	}
}
