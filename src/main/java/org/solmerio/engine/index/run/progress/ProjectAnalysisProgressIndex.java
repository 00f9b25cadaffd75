package org.solmerio.engine.index.run.progress;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** The progress of the analysis of a project: the jobs waiting to run, in the order they were scheduled. */
public class ProjectAnalysisProgressIndex extends IndexBase implements IProjectIndex {

	/** Appends the job to the queue of the given name. */
	public void addJob(String queueName, JobDescriptor job) throws StorageException {
		IStore store = openStore(queueName);
		long[] next = { System.currentTimeMillis() };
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
}
