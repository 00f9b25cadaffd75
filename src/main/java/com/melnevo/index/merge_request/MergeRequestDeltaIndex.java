/*
 * Keeps one MergeRequestDelta per merge request in the "deltas" store. The key is the identifier's
 * toString, the same key MergeRequestIndex uses in its own store. Setting, reading and removing
 * all go through that key. Jackson serializes the nested delta, which holds the merge base and
 * source revisions and the changed files.
 */
package com.melnevo.index.merge_request;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The analysis deltas of the merge requests of a project, by merge request identifier. */
public class MergeRequestDeltaIndex extends IndexBase implements IProjectIndex {

	/** The name of the store. */
	private static final String STORE_NAME = "deltas";

	/** Returns the delta of the merge request, if it was computed. */
	public Optional<MergeRequestDelta> getDelta(MergeRequestIdentifier identifier) throws StorageException {
		// A merge request with no stored delta gives an empty Optional.
		byte[] value = openStore(STORE_NAME).get(StringUtils.stringToBytes(identifier.toString()));
		if (value == null) {
			return Optional.empty();
		}
		return Optional.of(deserializeValue(value, MergeRequestDelta.class));
	}

	/** Sets the delta of the merge request. */
	public void setDelta(MergeRequestIdentifier identifier, MergeRequestDelta delta) throws StorageException {
		// A second call for the same identifier overwrites the earlier delta under the same key.
		openStore(STORE_NAME).put(StringUtils.stringToBytes(identifier.toString()), serializeValue(delta));
	}

	/** Removes the delta of the merge request. */
	public void removeDelta(MergeRequestIdentifier identifier) throws StorageException {
		// Removes only this store's entry. The merge request in MergeRequestIndex is untouched.
		openStore(STORE_NAME).remove(StringUtils.stringToBytes(identifier.toString()));
	}

	/** What a merge request changes: the revisions of its merge base and source head, and the changed files. */
	public static class MergeRequestDelta {

		/** The revision of the merge base of source and target. */
		@JsonProperty("mergeBaseRevision")
		private final String mergeBaseRevision;

		/** The revision of the source branch's head. */
		@JsonProperty("sourceRevision")
		private final String sourceRevision;

		/** The files that the source changed since the merge base. */
		@JsonProperty("changedFiles")
		private final List<String> changedFiles;

		/** Constructor. */
		@JsonCreator
		public MergeRequestDelta(@JsonProperty("mergeBaseRevision") String mergeBaseRevision,
				@JsonProperty("sourceRevision") String sourceRevision,
				@JsonProperty("changedFiles") List<String> changedFiles) {
			// Stored as given. The changed files list is not copied, so getChangedFiles returns
			// the same list instance.
			this.mergeBaseRevision = mergeBaseRevision;
			this.sourceRevision = sourceRevision;
			this.changedFiles = changedFiles;
		}

		/** Returns the files that the source changed since the merge base. */
		public List<String> getChangedFiles() {
			return changedFiles;
		}
	}
}
