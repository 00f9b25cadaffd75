/*
 * Describes one process's worker threads for storage in WorkerIndex: the process id, a
 * WorkerThreadStatus per thread and the count of waiting jobs. The private no-argument
 * constructors serve deserialization of the non-final fields, while code builds instances through
 * the public constructors. The shorter constructors supply 0 or null for what they omit. Worker
 * count and load are computed from the thread list on each call.
 */
package org.solmerio.engine.index.run.worker;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;

/** The state of the worker threads of one process: which task each one runs and since when. */
public class WorkerClusterStatus {

	/** The process ("pid@host"). */
	private String processId;

	/** The states of the worker threads. */
	private List<WorkerThreadStatus> threadStatuses = new ArrayList<>();

	/** Constructor for deserialization. */
	private WorkerClusterStatus() {
		// Fields are set by Jackson.
	}

	/** The number of jobs waiting for the workers of the process. */
	private int jobQueueSize;

	/** Constructor. */
	public WorkerClusterStatus(String processId, List<WorkerThreadStatus> threadStatuses) {
		// Without a queue size, the count is 0.
		this(processId, threadStatuses, 0);
	}

	/** Constructor. */
	public WorkerClusterStatus(String processId, List<WorkerThreadStatus> threadStatuses, int jobQueueSize) {
		this.processId = processId;
		// The list is copied, so later changes to the caller's list do not show up here.
		this.threadStatuses = new ArrayList<>(threadStatuses);
		this.jobQueueSize = jobQueueSize;
	}

	/** Returns the process ("pid@host"). */
	public String getProcessId() {
		return processId;
	}

	/** Returns the states of the worker threads. */
	public List<WorkerThreadStatus> getThreadStatuses() {
		// Returns the held list itself, not a copy.
		return threadStatuses;
	}

	/** Returns the number of jobs waiting for the workers of the process. */
	public int getJobQueueSize() {
		return jobQueueSize;
	}

	/** Returns the number of worker threads. */
	public int getWorkerCount() {
		return threadStatuses.size();
	}

	/** Returns the load in percent of one worker, summed over the workers: 100 for each busy worker. */
	public double getWorkerLoad() {
		// Counts the workers whose task name is not null and multiplies by 100, without dividing
		// by the worker count; e.g. four workers of which three are busy give 300.0, and no
		// workers give 0.0.
		return 100.0 * threadStatuses.stream().filter(status -> status.getTaskName() != null).count();
	}

	/** The state of one worker thread. */
	public static class WorkerThreadStatus {

		/** The worker. */
		private String workerId;

		/** The task it runs, or null if it is idle. */
		private String taskName;

		/** When the task started (milliseconds since the epoch). */
		private long startTimestamp;

		/** Constructor for deserialization. */
		private WorkerThreadStatus() {
			// Fields are set by Jackson.
		}

		/** The project of the task, or null. */
		private String projectName;

		/** The commit that the task analyzes, or null. */
		private CommitDescriptor commit;

		/** Constructor. */
		public WorkerThreadStatus(String workerId, String taskName, long startTimestamp) {
			// A status built this way has no project and no commit.
			this(workerId, taskName, startTimestamp, null, null);
		}

		/** Constructor. */
		public WorkerThreadStatus(String workerId, String taskName, long startTimestamp, String projectName,
				CommitDescriptor commit) {
			this.workerId = workerId;
			this.taskName = taskName;
			this.startTimestamp = startTimestamp;
			this.projectName = projectName;
			this.commit = commit;
		}

		/** Returns the project of the task, or null. */
		public String getProjectName() {
			return projectName;
		}

		/** Returns the commit that the task analyzes, or null. */
		public CommitDescriptor getCommit() {
			return commit;
		}

		/** Returns the worker. */
		public String getWorkerId() {
			return workerId;
		}

		/** Returns the task it runs, or null if it is idle. */
		public String getTaskName() {
			// A null task name is what getWorkerLoad counts as idle.
			return taskName;
		}

		/** Returns when the task started (milliseconds since the epoch). */
		public long getStartTimestamp() {
			return startTimestamp;
		}
	}
}
