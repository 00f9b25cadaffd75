/*
 * Caches merge-base results in the "merge-bases" store under a string key built from the source
 * and target commits. insertMergeParentInfoFor writes an entry and hands back its key, and
 * getValue reads it back with that key. A repeated pair of commits yields the same key and
 * overwrites the earlier entry.
 */
package com.melnevo.index.merge_request;

import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** Computed merge-base infos, kept under a key made of their source and target commits. */
public class MergeBaseCacheIndex extends IndexBase implements IProjectIndex {

	/** The name of the store. */
	private static final String STORE_NAME = "merge-bases";

	/** Stores the info for the source and target and returns its key. */
	public String insertMergeParentInfoFor(MergeBaseInfo info, CommitDescriptor source, CommitDescriptor target)
			throws StorageException {
		// The key has the form "branch:timestamp->branch:timestamp". For example, source "feature"
		// at 200 and target "main" at 100 give "feature:200->main:100".
		String key = source.getBranchName() + ":" + source.getTimestamp() + "->" + target.getBranchName() + ":"
				+ target.getTimestamp();
		openStore(STORE_NAME).put(StringUtils.stringToBytes(key), serializeValue(info));
		return key;
	}

	/** Returns the info stored under the key, if there is one. */
	public Optional<MergeBaseInfo> getValue(String key) throws StorageException {
		byte[] value = openStore(STORE_NAME).get(StringUtils.stringToBytes(key));
		// A key with no entry gives an empty Optional, not an exception.
		if (value == null) {
			return Optional.empty();
		}
		return Optional.of(deserializeValue(value, MergeBaseInfo.class));
	}
}
