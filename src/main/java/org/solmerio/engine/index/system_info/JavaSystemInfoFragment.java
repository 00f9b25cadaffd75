/*
 * Captures the running JVM's version, vendor, VM, heap figures and processor count as one section
 * of a process's system information, and turns them into display entries. createForCurrentProcess
 * reads system properties and Runtime at call time and passes them, with the process id, timestamp
 * and interval, to the constructor; the private no-argument constructor serves JSON reading
 * instead. convertToKeyValuePairs later renders the stored values and converts bytes to megabytes.
 * getFragmentOrder places this section second among a process's sections.
 */
package org.solmerio.engine.index.system_info;

import java.util.ArrayList;
import java.util.List;

/** System information about the Java runtime of a process: version, heap and processors. */
public class JavaSystemInfoFragment extends SystemInfoFragmentBase {

	/** Bytes per megabyte. */
	private static final double BYTES_PER_MB = 1024.0 * 1024.0;

	/** The Java version. */
	private String javaVersion;

	/** The vendor of the Java runtime. */
	private String javaVendor;

	/** The name and version of the virtual machine. */
	private String vmName;

	/** The maximum heap in bytes, or Long.MAX_VALUE if unlimited. */
	private long maxHeapBytes;

	/** The heap in use in bytes. */
	private long usedHeapBytes;

	/** The number of processors available to the JVM. */
	private int availableProcessors;

	/** Constructor for deserialization. */
	private JavaSystemInfoFragment() {
		// Fields are set by Jackson.
	}

	/** Constructor. */
	public JavaSystemInfoFragment(String processId, long updateTimestamp, long updateIntervalMillis,
			String javaVersion, String javaVendor, String vmName, long maxHeapBytes, long usedHeapBytes,
			int availableProcessors) {
		super(processId, updateTimestamp, updateIntervalMillis);
		this.javaVersion = javaVersion;
		this.javaVendor = javaVendor;
		this.vmName = vmName;
		this.maxHeapBytes = maxHeapBytes;
		this.usedHeapBytes = usedHeapBytes;
		this.availableProcessors = availableProcessors;
	}

	/** Creates the fragment of the current process as of now. */
	public static JavaSystemInfoFragment createForCurrentProcess(String processId, long now,
			long updateIntervalMillis) {
		Runtime runtime = Runtime.getRuntime();
		// Used heap is the heap currently reserved minus its free part, e.g. 512 MB total with 416
		// MB free gives 96 MB used; the VM name and VM version are joined with one space.
		return new JavaSystemInfoFragment(processId, now, updateIntervalMillis, System.getProperty("java.version"),
				System.getProperty("java.vendor"),
				System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.version"),
				runtime.maxMemory(), runtime.totalMemory() - runtime.freeMemory(), runtime.availableProcessors());
	}

	/** {@inheritDoc} */
	@Override
	public int getFragmentOrder() {
		return 2;
	}

	/** {@inheritDoc} */
	@Override
	public String getFragmentCaption() {
		return "Java";
	}

	/** {@inheritDoc} */
	@Override
	public List<SystemInfoEntry> convertToKeyValuePairs() {
		List<SystemInfoEntry> entries = new ArrayList<>();
		entries.add(new SystemInfoEntry("Java Version", javaVersion));
		entries.add(new SystemInfoEntry("Java Vendor", javaVendor));
		entries.add(new SystemInfoEntry("Java VM", vmName));
		// Runtime.maxMemory reports Long.MAX_VALUE when the heap has no limit; this case becomes
		// text, so the entry carries no number.
		if (maxHeapBytes == Long.MAX_VALUE) {
			entries.add(new SystemInfoEntry("Max Heap (MB)", "unlimited"));
		} else {
			// Dividing by 1024*1024 as a double keeps fractions, e.g. 268435456 bytes give 256 and
			// 100000000 bytes give 95.37 once the entry formats them.
			entries.add(new SystemInfoEntry("Max Heap (MB)", maxHeapBytes / BYTES_PER_MB));
		}
		entries.add(new SystemInfoEntry("Used Heap (MB)", usedHeapBytes / BYTES_PER_MB));
		entries.add(new SystemInfoEntry("Available Processors", availableProcessors));
		return entries;
	}
}
