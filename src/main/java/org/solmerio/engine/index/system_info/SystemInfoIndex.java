/*
 * Stores per-process system info fragments as JSON in one global store and answers which of them
 * are still current. createCurrentProcessFragments builds the three fragments with a shared
 * timestamp. updateFragments writes them and, in the same locked pass, deletes leftover fragments
 * of the same process and expired fragments of other processes. getAllValidFragments reads
 * everything and filters out unreadable and expired fragments at read time, so stale entries leave
 * the results before any cleanup runs. The host name is resolved once, in a static field declared
 * before the process id that embeds it.
 */
package org.solmerio.engine.index.system_info;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The system information of all processes that use this storage: each process keeps one
 * {@link SystemInfoFragmentBase} per fragment class here, keyed by "processId/ClassName", and
 * rewrites them every {@link #UPDATE_INTERVAL_MILLIS} (see {@link #updateCurrentProcessFragments()}).
 * Fragments of processes that stopped updating become invalid and are removed on the next update
 * of any process. Fragments that cannot be read (e.g. of a type this version does not know) are
 * skipped.
 */
public class SystemInfoIndex extends IndexBase implements IGlobalIndex {

	/** How often a process rewrites its fragments. */
	public static final long UPDATE_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(1);

	/** The name of the store of the fragments. */
	private static final String STORE_NAME = "fragments";

	/** Separates the process id from the fragment class in a key. */
	private static final String KEY_SEPARATOR = "/";

	/** Guards the rewrite of fragments; static as the index is created anew on each open. */
	private static final Object UPDATE_LOCK = new Object();

	/** The name of this host. */
	private static final String HOST_NAME = determineHostName();

	/** The id of the current process ("pid@host"). */
	private static final String CURRENT_PROCESS_ID = ProcessHandle.current().pid() + "@" + HOST_NAME;

	/** Returns the valid fragments of all processes. */
	public List<SystemInfoFragmentBase> getAllValidFragments() throws StorageException {
		long now = System.currentTimeMillis();
		List<SystemInfoFragmentBase> valid = new ArrayList<>();
		// Entries come in key order, so the result is grouped by process id and, within one
		// process, by class name rather than by fragment order.
		for (byte[][] entry : readAll()) {
			SystemInfoFragmentBase fragment = deserialize(entry[1]);
			if (fragment != null && fragment.isValid(now)) {
				valid.add(fragment);
			}
		}
		return valid;
	}

	/**
	 * Writes the fragments, replacing all earlier fragments of their processes, and removes the
	 * fragments that are no longer valid. A process should give all its fragments at once, at
	 * most one per fragment class.
	 */
	public void updateFragments(List<SystemInfoFragmentBase> fragments) throws StorageException {
		// One timestamp serves all validity checks of this call. Keys and process ids are
		// collected first, so the scan below can tell freshly written entries from leftovers.
		long now = System.currentTimeMillis();
		Set<String> processIds = new HashSet<>();
		Set<String> writtenKeys = new HashSet<>();
		for (SystemInfoFragmentBase fragment : fragments) {
			processIds.add(fragment.getProcessId());
			writtenKeys.add(toKey(fragment));
		}

		IStore store = openStore(STORE_NAME);
		synchronized (UPDATE_LOCK) {
			for (SystemInfoFragmentBase fragment : fragments) {
				store.put(StringUtils.stringToBytes(toKey(fragment)),
						serializeValue(fragment));
			}
			// The scan runs after the writes and inside the lock, so it sees the new entries and
			// skips them by key. Any other key of a writing process, e.g. a fragment class it no
			// longer produces, is deleted. For other processes, only fragments that are readable
			// and invalid at now are deleted.
			for (byte[][] entry : readAll()) {
				String key = StringUtils.bytesToString(entry[0]);
				if (writtenKeys.contains(key)) {
					continue;
				}
				// The process id is the part before the last separator, e.g.
				// "4711@build1/JavaSystemInfoFragment" gives "4711@build1"; a key without a
				// separator yields an empty id.
				String processId = key.substring(0, Math.max(key.lastIndexOf(KEY_SEPARATOR), 0));
				SystemInfoFragmentBase fragment = deserialize(entry[1]);
				// An unreadable fragment of another process comes back as null and is kept,
				// because its validity cannot be judged.
				if (processIds.contains(processId) || (fragment != null && !fragment.isValid(now))) {
					store.remove(entry[0]);
				}
			}
		}
	}

	/** Rewrites the fragments of the current process; call at startup and then every update interval. */
	public void updateCurrentProcessFragments() throws StorageException {
		updateFragments(createCurrentProcessFragments());
	}

	/** Creates the fragments of the current process as of now. */
	public static List<SystemInfoFragmentBase> createCurrentProcessFragments() {
		long now = System.currentTimeMillis();
		// All three fragments share one now and one interval, so they expire together; the list
		// order matches their fragment order values 1, 2 and 3.
		return List.of(
				ProcessSystemInfoFragment.createForCurrentProcess(CURRENT_PROCESS_ID, HOST_NAME, now,
						UPDATE_INTERVAL_MILLIS),
				JavaSystemInfoFragment.createForCurrentProcess(CURRENT_PROCESS_ID, now, UPDATE_INTERVAL_MILLIS),
				OperatingSystemInfoFragment.createForCurrentProcess(CURRENT_PROCESS_ID, now, UPDATE_INTERVAL_MILLIS));
	}

	/** Returns the key of the fragment: its process id and class name. */
	private static String toKey(SystemInfoFragmentBase fragment) {
		// The simple class name gives one key per process and class, so a rewrite overwrites the
		// previous fragment of that class in place.
		return fragment.getProcessId() + KEY_SEPARATOR + fragment.getClass().getSimpleName();
	}

	/** Returns all stored keys and values, in key order. */
	private List<byte[][]> readAll() throws StorageException {
		List<byte[][]> entries = new ArrayList<>();
		// An empty start key scans the whole store. Collecting the entries into a list means the
		// removals in updateFragments run over a finished list, not during the scan.
		openStore(STORE_NAME).scan(new byte[0], (key, value) -> entries.add(new byte[][] { key, value }));
		return entries;
	}

	/** Reads a stored fragment, or returns null if it cannot be read. */
	private static SystemInfoFragmentBase deserialize(byte[] value) {
		try {
			// Jackson selects the subclass from the stored type name; any read failure becomes
			// null, which the callers skip.
			return JsonUtils.deserializeFromJson(StringUtils.bytesToString(value), SystemInfoFragmentBase.class);
		} catch (SolmeRioException e) {
			return null;
		}
	}

	/** Returns the name of this host, or "unknown-host" if it cannot be determined. */
	private static String determineHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "unknown-host";
		}
	}
}
