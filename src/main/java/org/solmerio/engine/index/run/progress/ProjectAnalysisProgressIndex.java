/*
 * Keeps a project's job queues, the progress of commits under analysis and its overall analysis
 * state, each in a separate named store of the index. A queue is a store named by the caller whose
 * keys are made from timestamps; addJob keeps each new key unique and above every stored one.
 * getJobs, createLocalDurableSet and removeOldestJob all take scan order as oldest first. Progress
 * is keyed by the commit's string form, and the state by one fixed key.
 */
package org.solmerio.engine.index.run.progress;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.run.scheduling.ScheduledJob;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RevisionAnalysisProgress;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.collections.DurableSet;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** The progress of the analysis of a project: the jobs waiting to run, in the order they were scheduled. */
public class ProjectAnalysisProgressIndex extends IndexBase implements IProjectIndex {

	/** The key of the analysis state. */
	private static final byte[] STATE_KEY = StringUtils.stringToBytes("state");

	/** Appends the job to the queue of the given name. */
	public void addJob(String queueName, JobDescriptor job) throws StorageException {
		IStore store = openStore(queueName);
		long[] next = { System.currentTimeMillis() };
		// Raises the candidate to one past every stored key's timestamp, so the new key never
		// equals an existing one, even when jobs arrive in the same millisecond or the clock went
		// back; e.g. keys at 1000 and 1005 with the clock at 1003 give 1006.
		store.scan(new byte[0], (key, value) -> next[0] = Math.max(next[0], keyToTimestamp(key) + 1));
		store.put(timestampToKey(next[0]), serializeValue(job));
	}

	/** Returns the jobs of the queue of the given name, oldest first. */
	public List<JobDescriptor> getJobs(String queueName) throws StorageException {
		List<byte[]> values = new ArrayList<>();
		openStore(queueName).scan(new byte[0], (key, value) -> values.add(value));
		List<JobDescriptor> jobs = new ArrayList<>();
		for (byte[] value : values) {
			jobs.add(deserializeValue(value, JobDescriptor.class));
		}
		return jobs;
	}

	/** Returns the jobs of the queue of the given name, oldest first, with the times they were queued. */
	public DurableSet<ScheduledJob> createLocalDurableSet(String queueName) {
		return new DurableSet<>(() -> {
			List<byte[][]> entries = new ArrayList<>();
			// The scan runs when DurableSet calls this supplier, not when createLocalDurableSet
			// returns, and each key is turned back into the time addJob chose for it.
			openStore(queueName).scan(new byte[0], (key, value) -> entries.add(new byte[][] { key, value }));
			List<ScheduledJob> jobs = new ArrayList<>();
			for (byte[][] entry : entries) {
				jobs.add(new ScheduledJob(deserializeValue(entry[1], JobDescriptor.class), keyToTimestamp(entry[0])));
			}
			return jobs;
		});
	}

	/** Returns the progress of the analyzed commits. */
	public List<RevisionAnalysisProgress> getProgress() throws StorageException {
		List<byte[]> values = new ArrayList<>();
		openStore("progress").scan(new byte[0], (key, value) -> values.add(value));
		List<RevisionAnalysisProgress> progress = new ArrayList<>();
		for (byte[] value : values) {
			progress.add(deserializeValue(value, RevisionAnalysisProgress.class));
		}
		return progress;
	}

	/** Sets the progress of the commit. */
	public void setProgress(RevisionAnalysisProgress progress) throws StorageException {
		// The key is the commit's toString, so setting progress again for the same commit
		// overwrites the earlier entry, and removeProgress must derive its key the same way.
		openStore("progress").put(StringUtils.stringToBytes(progress.getCommit().toString()), serializeValue(progress));
	}

	/** Removes the progress of the commit (its analysis is finished). */
	public void removeProgress(CommitDescriptor commit) throws StorageException {
		openStore("progress").remove(StringUtils.stringToBytes(commit.toString()));
	}

	/** Returns the state of the project's analysis: initial until its history was analyzed once. */
	public EAnalysisState getAnalysisState() throws StorageException {
		byte[] value = openStore("state").get(STATE_KEY);
		if (value == null) {
			return EAnalysisState.INITIAL_ANALYSIS;
		}
		// The stored text must be the name of an EAnalysisState constant, as setAnalysisState
		// writes it; any other text makes valueOf throw IllegalArgumentException.
		return EAnalysisState.valueOf(StringUtils.bytesToString(value));
	}

	/** Sets the state of the project's analysis. */
	public void setAnalysisState(EAnalysisState state) throws StorageException {
		openStore("state").put(STATE_KEY, StringUtils.stringToBytes(state.name()));
	}

	/** Removes the oldest job of the queue of the given name and returns it, or null if the queue is empty. */
	public JobDescriptor removeOldestJob(String queueName) throws StorageException {
		IStore store = openStore(queueName);
		List<byte[]> oldest = new ArrayList<>();
		store.scan(new byte[0], (key, value) -> {
			// Only the first entry the scan reports is kept, key first and then value; later
			// entries are ignored.
			if (oldest.isEmpty()) {
				oldest.add(key);
				oldest.add(value);
			}
		});
		if (oldest.isEmpty()) {
			return null;
		}
		store.remove(oldest.get(0));
		return deserializeValue(oldest.get(1), JobDescriptor.class);
	}
}
