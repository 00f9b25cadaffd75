/*
 * Keeps every write of a key as its own entry in the raw store, keyed by the key, the branch and a
 * zero-padded write time, so reads can go back in time. put and remove both add a version through
 * versionKey and never overwrite an older one. get scans the versions under versionPrefix and
 * keeps the last one at or before the read time. scan collects the distinct keys under the prefix
 * and then reads each through get, so it sees the same view as single reads.
 */
package org.solmerio.engine.persistence.store.hist;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * A view of a raw store as of one {@link HistoryAccessOption}. Each write is kept as a version of
 * its key: the key, a zero byte, the branch, a zero byte and the write time. A read returns the
 * newest version on that branch at or before the read time; a removal is an empty version.
 */
public class HistorizedStore implements IStore {

	/** The separator between key, branch and time. */
	private static final byte SEPARATOR = 0;

	/** The store holding all versions. */
	private final IStore rawStore;

	/** The access option. */
	private final HistoryAccessOption option;

	/** Constructor. */
	public HistorizedStore(IStore rawStore, HistoryAccessOption option) {
		this.rawStore = rawStore;
		this.option = option;
	}

	@Override
	public byte[] get(byte[] key) throws StorageException {
		// A one-element array lets the lambda hold the result. Versions arrive in ascending time
		// order because the time has a fixed width, so the last match is the newest visible one. A
		// head read lets every version match.
		byte[][] newest = new byte[1][];
		rawStore.scan(versionPrefix(key), (versionKey, value) -> {
			if (readTime(versionKey) <= option.getReadTimestamp()) {
				newest[0] = value;
			}
		});
		// An empty value marks a removal, so a key removed after its last write reads as absent.
		if (newest[0] == null || newest[0].length == 0) {
			return null;
		}
		return newest[0];
	}

	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		rawStore.put(versionKey(key), value);
	}

	@Override
	public void remove(byte[] key) throws StorageException {
		rawStore.put(versionKey(key), new byte[0]);
	}

	@Override
	public void scan(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		rawStore.scan(prefix, (versionKey, value) -> {
			// The plain key is everything before the first zero byte, so "a", 0, "main", 0, time
			// gives "a". Comparing with the last collected key is enough only because the raw scan
			// returns all versions of one key one after another.
			int end = indexOf(versionKey, 0);
			byte[] key = java.util.Arrays.copyOf(versionKey, end);
			if (keys.isEmpty() || !java.util.Arrays.equals(keys.get(keys.size() - 1), key)) {
				keys.add(key);
			}
		});
		for (byte[] key : keys) {
			// Reading through get applies branch, read time and removals. A key with only
			// removals, or with versions only on other branches, gives null and is skipped.
			byte[] value = get(key);
			if (value != null) {
				callback.callback(key, value);
			}
		}
	}

	/** Returns the prefix of all versions of the key on this branch. */
	private byte[] versionPrefix(byte[] key) {
		String branch = option.getBranchName() == null ? "" : option.getBranchName();
		byte[] branchBytes = branch.getBytes(StandardCharsets.UTF_8);
		// Example: key "a" and branch "main" give the seven bytes a, 0, m, a, i, n, 0; a null
		// branch gives a, 0, 0.
		byte[] prefix = java.util.Arrays.copyOf(key, key.length + branchBytes.length + 2);
		prefix[key.length] = SEPARATOR;
		System.arraycopy(branchBytes, 0, prefix, key.length + 1, branchBytes.length);
		prefix[prefix.length - 1] = SEPARATOR;
		return prefix;
	}

	/** Returns the key of a new version written now. The time is padded so versions sort by it. */
	private byte[] versionKey(byte[] key) {
		byte[] prefix = versionPrefix(key);
		// Nineteen digits hold any non-negative long, since Long.MAX_VALUE has nineteen. Time 1700
		// becomes fifteen zeros followed by 1700, so byte order matches numeric order.
		byte[] time = String.format("%019d", option.getWriteTimestamp()).getBytes(StandardCharsets.US_ASCII);
		byte[] result = java.util.Arrays.copyOf(prefix, prefix.length + time.length);
		System.arraycopy(time, 0, result, prefix.length, time.length);
		return result;
	}

	/** Returns the write time of a version key. */
	private static long readTime(byte[] versionKey) {
		return Long.parseLong(new String(versionKey, versionKey.length - 19, 19, StandardCharsets.US_ASCII));
	}

	/** Returns the index of the first occurrence of the byte at or after the start. */
	private static int indexOf(byte[] bytes, int start) {
		for (int i = start; i < bytes.length; i++) {
			if (bytes[i] == SEPARATOR) {
				return i;
			}
		}
		return bytes.length;
	}
}
