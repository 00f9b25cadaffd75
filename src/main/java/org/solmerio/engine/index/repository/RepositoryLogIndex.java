package org.solmerio.engine.index.repository;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The repository log of a project: one entry per analyzed commit, kept under the key of its commit (branch, a zero
 * byte and the zero-padded timestamp).
 */
public class RepositoryLogIndex extends IndexBase implements IProjectIndex {

	/** Returns the timestamp of the oldest commit in the log, on any branch, or Long.MAX_VALUE if it is empty. */
	public long getOldestTimestamp() throws StorageException {
		long[] oldest = { Long.MAX_VALUE };
		openStore("entries").scan(new byte[0], (key, value) -> {
			String text = StringUtils.bytesToString(key);
			oldest[0] = Math.min(oldest[0], Long.parseLong(text.substring(text.lastIndexOf('\0') + 1)));
		});
		return oldest[0];
	}
}
