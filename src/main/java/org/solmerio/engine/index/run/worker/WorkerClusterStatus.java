package org.solmerio.engine.index.run.worker;

import java.util.ArrayList;
import java.util.List;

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

	/** Constructor. */
	public WorkerClusterStatus(String processId, List<WorkerThreadStatus> threadStatuses) {
		this.processId = processId;
		this.threadStatuses = new ArrayList<>(threadStatuses);
	}

	/** Returns the process ("pid@host"). */
	public String getProcessId() {
		return processId;
	}

	/** Returns the states of the worker threads. */
	public List<WorkerThreadStatus> getThreadStatuses() {
		return threadStatuses;
	}

	/** Returns the number of worker threads. */
	public int getWorkerCount() {
		return threadStatuses.size();
	}

	/** Returns the load in percent of one worker, summed over the workers: 100 for each busy worker. */
	public double getWorkerLoad() {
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

		/** Constructor. */
		public WorkerThreadStatus(String workerId, String taskName, long startTimestamp) {
			this.workerId = workerId;
			this.taskName = taskName;
			this.startTimestamp = startTimestamp;
		}

		/** Returns the worker. */
		public String getWorkerId() {
			return workerId;
		}

		/** Returns the task it runs, or null if it is idle. */
		public String getTaskName() {
			return taskName;
		}

		/** Returns when the task started (milliseconds since the epoch). */
		public long getStartTimestamp() {
			return startTimestamp;
		}
	}
}
