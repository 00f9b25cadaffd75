/*
 * Stores one status record per commit in a per-project store and answers two partition queries by
 * scanning every record. One query gives a summary per partition with its upload count and latest
 * time. The other gives the commits of one partition in time order with their short status. Keys
 * use the same branch plus zero-padded timestamp layout as the import session index.
 */
package com.melnevo.index.external.status;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** The status of the external uploads of a project, by commit. */
public class ExternalAnalysisStatusIndex extends IndexBase implements IProjectIndex {

	/** Store of the status by commit. */
	private static final String STATUS_STORE = "status";

	/** Returns the status of the commit, or null. */
	public ExternalAnalysisStatusInfo getStatus(CommitDescriptor commit) throws StorageException {
		byte[] value = openStore(STATUS_STORE).get(createKey(commit));
		if (value == null) {
			return null;
		}
		return deserializeValue(value, ExternalAnalysisStatusInfo.class);
	}

	/** Stores the status under its commit. */
	public void updateStatus(ExternalAnalysisStatusInfo status) throws StorageException {
		openStore(STATUS_STORE).put(createKey(status.getCommit()), serializeValue(status));
	}

	/** Returns the partitions that have uploads, by name. */
	public List<ExternalAnalysisPartitionInfo> getPartitionInfos() throws StorageException {
		// A TreeMap, so the summaries come out sorted by partition name.
		Map<String, List<CommitDescriptor>> commitsByPartition = new TreeMap<>();
		for (ExternalAnalysisStatusInfo status : getAllStatus()) {
			for (String partition : status.getPartitions()) {
				commitsByPartition.computeIfAbsent(partition, name -> new ArrayList<>()).add(status.getCommit());
			}
		}
		List<ExternalAnalysisPartitionInfo> result = new ArrayList<>();
		// Records at time 100 with partition a and at time 200 with partitions a and b yield a
		// with count 2 and latest 200, then b with count 1 and latest 200. Each list holds at
		// least one commit, so orElse(0) is not reached.
		commitsByPartition.forEach((partition, commits) -> result.add(new ExternalAnalysisPartitionInfo(partition,
				commits.size(), commits.stream().mapToLong(CommitDescriptor::getTimestamp).max().orElse(0))));
		return result;
	}

	/** Returns the commits with uploads into the partition and their short status, oldest first. */
	public PairList<CommitDescriptor, ExternalAnalysisShortStatusInfo> getCommitsForPartition(String partition)
			throws StorageException {
		List<ExternalAnalysisStatusInfo> matching = new ArrayList<>();
		for (ExternalAnalysisStatusInfo status : getAllStatus()) {
			if (status.getPartitions().contains(partition)) {
				matching.add(status);
			}
		}
		// Sorting here gives oldest first across all branches, independent of the key order, which
		// starts with the branch.
		matching.sort((first, second) -> Long.compare(first.getCommit().getTimestamp(),
				second.getCommit().getTimestamp()));
		PairList<CommitDescriptor, ExternalAnalysisShortStatusInfo> result = new PairList<>();
		for (ExternalAnalysisStatusInfo status : matching) {
			result.add(status.getCommit(), status.toShortStatus());
		}
		return result;
	}

	/** Returns the status of all commits. */
	private List<ExternalAnalysisStatusInfo> getAllStatus() throws StorageException {
		List<byte[]> values = new ArrayList<>();
		// The callback only gathers raw bytes; each value is deserialized after the scan.
		openStore(STATUS_STORE).scan(new byte[0], (key, value) -> values.add(value));
		List<ExternalAnalysisStatusInfo> result = new ArrayList<>();
		for (byte[] value : values) {
			result.add(deserializeValue(value, ExternalAnalysisStatusInfo.class));
		}
		return result;
	}

	/** Returns the key of a commit: branch and zero-padded timestamp. */
	private static byte[] createKey(CommitDescriptor commit) {
		// updateStatus and getStatus find a record only if both build the same key. For branch
		// "main" and timestamp 1700 the text is "main", a zero byte, then 0000000000000001700.
		return StringUtils.stringToBytes((commit.getBranchName() == null ? "" : commit.getBranchName()) + "\0"
				+ String.format("%019d", commit.getTimestamp()));
	}
}
