package org.solmerio.engine.persistence.store.branched;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** A branching layer that keeps one layer of data per commit, such as the external analysis results of an upload. */
public class CommitLayeringBranchingLayer extends BranchCommitInfoBasedBranchingLayerBase {

	/** The raw store of the layers by commit key. */
	private final IStore rawStore;

	/** Constructor. */
	public CommitLayeringBranchingLayer(IStore rawStore) {
		this.rawStore = rawStore;
	}

	/** Returns the commit keys of the branch, oldest first. */
	public List<byte[]> getCommitKeysForBranch(String branchName) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		rawStore.scan(StringUtils.stringToBytes(getBranchPrefix(branchName)), (key, value) -> keys.add(key));
		return keys;
	}

	/** Returns the layer of the commit, or null. */
	public byte[] getLayer(CommitDescriptor commit) throws StorageException {
		return rawStore.get(createCommitKey(commit));
	}

	/** Stores the layer of the commit. */
	public void putLayer(CommitDescriptor commit, byte[] layer) throws StorageException {
		rawStore.put(createCommitKey(commit), layer);
	}

	/** Removes the layer of the commit. */
	public void removeLayer(CommitDescriptor commit) throws StorageException {
		rawStore.remove(createCommitKey(commit));
	}
}
