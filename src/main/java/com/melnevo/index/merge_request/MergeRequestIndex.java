/*
 * Stores merge requests in the "merge-requests" store, keyed by the identifier's toString. Reads
 * either fetch one merge request by identifier or read every stored value and deserialize it.
 * Writing an existing identifier replaces the earlier entry.
 */
package com.melnevo.index.merge_request;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** The merge requests of a project, by their identifier ("repository#number"). */
public class MergeRequestIndex extends IndexBase implements IProjectIndex {

	/** The name of the store. */
	private static final String STORE_NAME = "merge-requests";

	/** Removes the merge request. */
	public void removeMergeRequest(MergeRequestIdentifier identifier) throws StorageException {
		openStore(STORE_NAME).remove(StringUtils.stringToBytes(identifier.toString()));
	}

	/** Adds the merge request, replacing one with the same identifier. */
	public void setMergeRequest(MergeRequest mergeRequest) throws StorageException {
		// The key comes from the merge request's own identifier, so no separate key is passed and
		// a request cannot be stored under another identifier.
		openStore(STORE_NAME).put(StringUtils.stringToBytes(mergeRequest.getIdentifier().toString()),
				serializeValue(mergeRequest));
	}

	/** Returns the merge request with the identifier, if there is one. */
	public Optional<MergeRequest> getMergeRequest(MergeRequestIdentifier identifier) throws StorageException {
		byte[] value = openStore(STORE_NAME).get(StringUtils.stringToBytes(identifier.toString()));
		// An unknown identifier gives an empty Optional.
		if (value == null) {
			return Optional.empty();
		}
		return Optional.of(deserializeValue(value, MergeRequest.class));
	}

	/** Returns all merge requests, ordered by identifier. */
	public List<MergeRequest> getAllMergeRequests() throws StorageException {
		List<byte[]> values = new ArrayList<>();
		// The scan callback only gathers raw bytes, and deserializing waits until the scan has
		// finished.
		openStore(STORE_NAME).scan(new byte[0], (key, value) -> values.add(value));
		List<MergeRequest> mergeRequests = new ArrayList<>();
		// Merge requests come back in the order the scan delivered their values.
		for (byte[] value : values) {
			mergeRequests.add(deserializeValue(value, MergeRequest.class));
		}
		return mergeRequests;
	}
}
