package org.solmerio.engine.index.util;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfoBasedBranchingLayerBase;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.lib.commons.collections.Pair;

/** Utility methods for the history of stores. */
public class HistoryUtils {

	/** Returns the commits of the branch in the branching layer, oldest first, each with the one before as parent. */
	public static List<ParentedCommitDescriptor> extractCommitDescriptorsFromRawBranchedStore(
			CommitLayeringBranchingLayer branchingLayer, String branchName) throws StorageException {
		List<ParentedCommitDescriptor> result = new ArrayList<>();
		CommitDescriptor previous = null;
		for (byte[] key : branchingLayer.getCommitKeysForBranch(branchName)) {
			Pair<String, Long> commit = BranchCommitInfoBasedBranchingLayerBase.parseCommitKey(key);
			result.add(new ParentedCommitDescriptor(commit.getFirst(), commit.getSecond(),
					previous == null ? List.of() : List.of(previous)));
			previous = new CommitDescriptor(commit.getFirst(), commit.getSecond());
		}
		return result;
	}
}
