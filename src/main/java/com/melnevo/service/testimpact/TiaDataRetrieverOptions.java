/*
 * Turns raw `TiaRequestOptions` into resolved values in one step. The baseline commit is reduced
 * to its timestamp, the end commit is resolved to a `CommitDescriptor`, and the partition set is
 * fixed. `create` is the only way to build an instance because the constructor is private.
 * Afterwards, callers such as `TiaDataRetriever` read the resolved values and the original request
 * options through getters.
 */
package com.melnevo.service.testimpact;

import com.melnevo.index.testimpact.TestsToMethodsMapIndex;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils;

/**
 * Helper class for encapsulating and processing Test Impact request parameters
 */
public class TiaDataRetrieverOptions {

	/**
	 * Only the baseline's timestamp is kept, while the end commit keeps its whole descriptor,
	 * including the branch name.
	 */
	private final long resolvedBaselineTimestamp;
	private final CommitDescriptor endCommit;

	private final Set<String> partitions;

	private final TiaRequestOptions tiaRequestOptions;

	private TiaDataRetrieverOptions(TiaRequestOptions tiaRequestOptions,
			long resolvedBaselineTimestamp, CommitDescriptor endCommit, Set<String> partitions) {
		this.tiaRequestOptions = tiaRequestOptions;

		this.resolvedBaselineTimestamp = resolvedBaselineTimestamp;
		this.endCommit = endCommit;
		this.partitions = partitions;
	}

	public static TiaDataRetrieverOptions create(TiaRequestOptions tiaRequestOptions, CommitResolvingStorageSystem projectStorageSystem)
			throws StorageException {
		// The commit index is passed as a supplier, so it is opened only if the resolver actually
		// calls it.
		long baselineTimestamp = resolveCommit(tiaRequestOptions.getBaselineCommit(), projectStorageSystem).getTimestamp();
		CommitDescriptor endCommit = resolveCommit(tiaRequestOptions.getEndCommit(), projectStorageSystem);

		// Partitions are resolved after the end commit because an empty request set is filled from
		// the index as it stood at that commit.
		Set<String> partitions = getPartitions(tiaRequestOptions.getPartitions(), endCommit, projectStorageSystem);

		return new TiaDataRetrieverOptions(tiaRequestOptions, baselineTimestamp, endCommit, partitions);
	}

	private static CommitDescriptor resolveCommit(UnresolvedCommitDescriptor unresolvedCommit, CommitResolvingStorageSystem projectStorageSystem)
			throws StorageException {
		return UnresolvedCommitDescriptorUtils.resolve(unresolvedCommit,
				() -> projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null));

	}

	/**
	 * If the list of partitions provided by the user is empty, we assume the user wants results
	 * for all available tests, which means we have to use all coverage partitions we have
	 *
	 * @throws StorageException if the partitions cannot be computed
	 */
	protected static Set<String> getPartitions(Set<String> partitions, CommitDescriptor endCommit, CommitResolvingStorageSystem projectStorageSystem)
			throws StorageException {
		// An empty set means "all partitions", taken from the `TestsToMethodsMapIndex` at the end
		// commit. A null set throws `NullPointerException` here.
		if (partitions.isEmpty()) {
			TestsToMethodsMapIndex testsToMethodsMapIndex = projectStorageSystem.openProjectIndex(
					TestsToMethodsMapIndex.class, IndexUtils.createReadHistoryAccessOption(endCommit));
			// Both branches return a fresh `HashSet`, so duplicates collapse and later changes to
			// the caller's set or the index's collection do not reach the stored partitions.
			return new HashSet<>(testsToMethodsMapIndex.getPartitions());
		}

		return new HashSet<>(partitions);
	}

	public long getResolvedBaselineTimestamp() {
		return resolvedBaselineTimestamp;
	}

	public CommitDescriptor getEndCommit() {
		return endCommit;
	}

	public Set<String> getPartitions() {
		return partitions;
	}

	public TiaRequestOptions getTiaRequestOptions() {
		return tiaRequestOptions;
	}
}
