/*
 * Keeps one upload per pre-commit branch in the historized staging store and records the branch of
 * each stored upload in the pending store. takePendingBranches hands those branch names out and
 * removes them, so setCommitInfo must run for a branch before it shows up there, and each name is
 * taken only once until an upload is stored for it again.
 */
package com.melnevo.index.precommit;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The pre-commit uploads of a project, in the store "pre-commit-staging" historized by the users'
 * pre-commit branches; the branches with an upload not yet analysed are kept in the plain store
 * "pending".
 */
public class PreCommitUploadStagingIndex extends IndexBase implements IProjectIndex {

	/** The key of the upload in its branch. */
	private static final byte[] UPLOAD_KEY = StringUtils.stringToBytes("upload");

	/** Returns the upload as of the access option, or null. */
	public PreCommitUploadCommit getCommitInfo() throws StorageException {
		byte[] value = openStore("pre-commit-staging").get(UPLOAD_KEY);
		if (value == null) {
			return null;
		}
		return deserializeValue(value, PreCommitUploadCommit.class);
	}

	/** Stores the upload at the access option and marks its branch as pending. */
	public void setCommitInfo(PreCommitUploadCommit upload) throws StorageException {
		openStore("pre-commit-staging").put(UPLOAD_KEY, serializeValue(upload));
		// Only the key carries meaning; the value is a one-byte marker. Storing a second upload
		// for the branch before the branch is taken leaves a single pending entry.
		getPendingStore().put(StringUtils.stringToBytes(upload.getCommit().getBranchName()), new byte[] { 1 });
	}

	/** Returns the branches with an upload not yet analysed, and clears that list. */
	public List<String> takePendingBranches() throws StorageException {
		IStore pending = getPendingStore();
		List<String> branches = new ArrayList<>();
		// Keys are collected during the scan and removed only afterwards, so the store is not
		// changed while it is being scanned.
		pending.scan(new byte[0], (key, value) -> branches.add(StringUtils.bytesToString(key)));
		for (String branch : branches) {
			pending.remove(StringUtils.stringToBytes(branch));
		}
		return branches;
	}

	/** Opens the plain store of the pending branches. */
	private IStore getPendingStore() throws StorageException {
		return storageSystem.openStoreChecked("pending", PreCommitUploadStagingIndex.class, storageSystem, true, null);
	}
}
