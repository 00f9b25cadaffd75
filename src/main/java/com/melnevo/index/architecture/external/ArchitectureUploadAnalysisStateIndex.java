/*
 * Keeps a to-do list of architecture uploads in its "pending" store, keyed by uniform path. Each
 * value holds the upload commit and whether the architecture was added or deleted. Because the key
 * is the path, recording a second upload of the same path replaces the first, so at most one
 * upload per path is pending. getPendingUploads reads the whole list sorted by path, and
 * rollbackTo drops entries whose commit is later than a given point on a branch.
 */
package com.melnevo.index.architecture.external;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The architecture uploads of a project that are not analyzed yet: for each uniform path, the upload commit and
 * whether the architecture was added (or changed) or deleted.
 */
public class ArchitectureUploadAnalysisStateIndex extends IndexBase implements IProjectIndex {

	/** Whether an upload adds (or changes) or deletes an architecture. */
	public enum EArchitectureUploadType {
		/** The architecture is added or changed. */
		ADD,
		/** The architecture is deleted. */
		DELETE
	}

	/** Records the pending upload of the architecture. */
	public void setValue(String uniformPath, CommitDescriptor commit, EArchitectureUploadType type)
			throws StorageException {
		openStore("pending").put(StringUtils.stringToBytes(uniformPath), serializeValue(new PendingUpload(commit,
				type)));
	}

	/** Removes the pending upload of the architecture. */
	public void removeValue(String uniformPath) throws StorageException {
		openStore("pending").remove(StringUtils.stringToBytes(uniformPath));
	}

	/** Returns the pending uploads by uniform path. */
	public Map<String, PendingUpload> getPendingUploads() throws StorageException {
		Map<String, PendingUpload> result = new TreeMap<>();
		List<StorageException> failures = new ArrayList<>();
		// The scan callback collects deserialization failures instead of throwing them. After the
		// scan the first failure is rethrown, so one unreadable entry fails the whole read and no
		// partial map is returned.
		openStore("pending").scan(new byte[0], (key, value) -> {
			try {
				result.put(StringUtils.bytesToString(key), deserializeValue(value, PendingUpload.class));
			} catch (StorageException e) {
				failures.add(e);
			}
		});
		if (!failures.isEmpty()) {
			throw failures.get(0);
		}
		return result;
	}

	/** Removes the pending uploads of the branch after the timestamp. */
	public void rollbackTo(String branchName, long timestamp) throws StorageException {
		for (Map.Entry<String, PendingUpload> entry : getPendingUploads().entrySet()) {
			CommitDescriptor commit = entry.getValue().getCommit();
			// Only commits strictly after the timestamp are removed; an upload at exactly the
			// timestamp stays. Branch names are compared null-safely.
			if (Objects.equals(commit.getBranchName(), branchName) && commit.getTimestamp() > timestamp) {
				// Removing while iterating works because the loop walks a new map built by
				// getPendingUploads, not the store.
				removeValue(entry.getKey());
			}
		}
	}

	/** A pending upload of an architecture. */
	public static class PendingUpload {

		/** The upload commit. */
		@JsonProperty("commit")
		private final CommitDescriptor commit;

		/** The type. */
		@JsonProperty("type")
		private final EArchitectureUploadType type;

		/** Constructor. */
		@JsonCreator
		public PendingUpload(@JsonProperty("commit") CommitDescriptor commit,
				@JsonProperty("type") EArchitectureUploadType type) {
			this.commit = commit;
			this.type = type;
		}

		/** Returns the upload commit. */
		public CommitDescriptor getCommit() {
			return commit;
		}

		/** Returns the type. */
		public EArchitectureUploadType getType() {
			return type;
		}
	}
}
