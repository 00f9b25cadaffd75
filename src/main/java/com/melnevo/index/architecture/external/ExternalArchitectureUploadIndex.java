/*
 * Reads and writes one serialized ArchitectureUploadInfo under a fixed key. The store used is
 * either a view handed to the constructor or, if none was given, the index's own named store. Both
 * accessors go through getStore, so the view chosen at construction decides which commit is read
 * or written. Without a view, every call opens the named store again.
 */
package com.melnevo.index.architecture.external;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The architecture uploads of a project, historized: at each upload commit, its {@link ArchitectureUploadInfo}. The
 * store is "external-architecture-uploads"; the services read its commits through a branching layer.
 */
public class ExternalArchitectureUploadIndex extends IndexBase implements IProjectIndex {

	/** The name of the store. */
	private static final String STORE_NAME = "external-architecture-uploads";

	/** The key of the commit info. */
	private static final byte[] COMMIT_INFO_KEY = StringUtils.stringToBytes("commit-info");

	/** The view of the store given on construction, or null to open the store of this index. */
	private final IStore store;

	/** Constructor used by the storage system. */
	public ExternalArchitectureUploadIndex() {
		// Leaves store null, so getStore falls back to openStore(STORE_NAME) on each call.
		this(null);
	}

	/** Constructor on a view of the store, e.g. of one commit. */
	public ExternalArchitectureUploadIndex(IStore store) {
		this.store = store;
	}

	/** Returns the upload of the commit read, or null. */
	public ArchitectureUploadInfo getCommitInfo() throws StorageException {
		byte[] value = getStore().get(COMMIT_INFO_KEY);
		// No value under the key means no upload was recorded for the commit read, so null is
		// returned instead of deserializing.
		if (value == null) {
			return null;
		}
		return deserializeValue(value, ArchitectureUploadInfo.class);
	}

	/** Stores the upload at the commit written. */
	public void setCommitInfo(ArchitectureUploadInfo info) throws StorageException {
		getStore().put(COMMIT_INFO_KEY, serializeValue(info));
	}

	/** Returns the store. */
	private IStore getStore() throws StorageException {
		if (store != null) {
			return store;
		}
		// The store is opened again on every call rather than cached, because the final field is
		// only ever set by the constructor.
		return openStore(STORE_NAME);
	}
}
