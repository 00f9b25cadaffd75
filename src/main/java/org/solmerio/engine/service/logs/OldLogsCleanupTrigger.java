/*
 * Maintenance that trims log indexes and old user activity. execute first purges each global log
 * index with maxLogsToRetain, then runs the global worker log digest purge against the just-purged
 * worker log. It then repeats both steps for every project returned by
 * LogServiceUtils.getProjects, and finally purges user activity older than two years. The steps
 * run in that order, so a StorageException from any step ends the run and skips all later steps.
 */
package org.solmerio.engine.service.logs;

import java.time.Period;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.CriticalEventWorkerLogIndex;
import org.solmerio.engine.index.core.GlobalWorkerLogDigestIndex;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.core.ProjectCriticalEventWorkerLogIndex;
import org.solmerio.engine.index.core.ProjectWorkerLogDigestIndex;
import org.solmerio.engine.index.core.ProjectWorkerLogIndex;
import org.solmerio.engine.index.core.WorkerLogDigestIndexBase;
import org.solmerio.engine.index.core.WorkerLogIndex;
import org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.index.CriticalEventLogIndex;
import org.solmerio.engine.service.index.ProjectUserActivityIndex;
import org.solmerio.engine.service.index.ServiceLogIndex;

/**
 * Trigger that cleans up old log entries and outdated user activity.
 */
public class OldLogsCleanupTrigger extends MaintenanceTriggerBase {

	/**
	 * Default value for the no-argument constructor. It is passed to each index's purge call
	 * separately, so 10000 applies per index, not as a total across them.
	 */
	private static final int MAX_LOG_ENTRIES_PER_SEVERITY = 10000;

	/** The maximum number of log entries to retain. */
	private final int maxLogsToRetain;

	/** Constructor */
	public OldLogsCleanupTrigger() {
		this(MAX_LOG_ENTRIES_PER_SEVERITY);
	}

	/** Constructor */
	public OldLogsCleanupTrigger(int maxLogsToRetain) {
		super();
		// Stored as given, with no range check. Every purge call in this trigger uses this one
		// value.
		this.maxLogsToRetain = maxLogsToRetain;
	}

	/** The threshold for User Activity purging. */
	private static final Period USER_ACTIVITY_PURGE_THRESHOLD = Period.ofYears(2);

	/** Purges the global and project log indexes and the outdated user activity. */
	public void execute() throws StorageException {
		// Global indexes are opened from this global partition with a null second argument, while
		// the project indexes below come from the inherited indexLayer.
		SchemaAwareStorageSystem globalPartition = indexLayer.openGlobalStorageSystem();

		// global indexes
		List<LogIndexBase<?, ?>> globalLogIndexes = new ArrayList<>();
		// Kept in its own variable because the digest purge further down takes this same instance
		// after it has been purged.
		WorkerLogIndex globalWorkerLogIndex = globalPartition.openGlobalIndex(WorkerLogIndex.class, null);
		globalLogIndexes.add(globalPartition.openGlobalIndex(ServiceLogIndex.class, null));
		globalLogIndexes.add(globalPartition.openGlobalIndex(CriticalEventLogIndex.class, null));
		globalLogIndexes.add(globalWorkerLogIndex);
		globalLogIndexes.add(globalPartition.openGlobalIndex(CriticalEventWorkerLogIndex.class, null));
		purgeIndexes(globalLogIndexes);

		WorkerLogDigestIndexBase workerLogDigestIndex = globalPartition
				.openGlobalIndex(GlobalWorkerLogDigestIndex.class, null);
		// Runs after purgeIndexes, so the digest is purged against the worker log as already
		// trimmed in this run.
		workerLogDigestIndex.purgeRemovedEntries(globalWorkerLogIndex);

		// project indexes
		for (ProjectInfo projectInfo : LogServiceUtils.getProjects(indexLayer)) {
			String projectId = projectInfo.getId();

			List<LogIndexBase<?, ?>> projectIndexes = new ArrayList<>();
			ProjectWorkerLogIndex projectWorkerLogIndex = indexLayer
					.openNonHistorizedProjectIndex(ProjectWorkerLogIndex.class, projectId);
			projectIndexes.add(LogServiceUtils.getProjectServiceLogIndex(indexLayer, projectId));
			projectIndexes.add(LogServiceUtils.getProjectCriticalEventLogIndex(indexLayer, projectId));
			projectIndexes.add(projectWorkerLogIndex);
			projectIndexes.add(indexLayer.openNonHistorizedProjectIndex(ProjectCriticalEventWorkerLogIndex.class, projectId));
			purgeIndexes(projectIndexes);

			ProjectWorkerLogDigestIndex projectLogDigestIndex = indexLayer
					.openNonHistorizedProjectIndex(ProjectWorkerLogDigestIndex.class, projectId);
			// Same ordering as the global digest step: the project worker log index was purged
			// just above.
			projectLogDigestIndex.purgeRemovedEntries(projectWorkerLogIndex);
		}

		// user activity
		ProjectUserActivityIndex projectUserActivityIndex = globalPartition.openGlobalIndex(ProjectUserActivityIndex.class,
				null);
		// The cutoff is the current UTC instant minus two years. Subtracting the Period from a
		// ZonedDateTime steps back two calendar years rather than a fixed count of days.
		projectUserActivityIndex.purgeEntriesOlderThan(
				ZonedDateTime.now(ZoneOffset.UTC).minus(USER_ACTIVITY_PURGE_THRESHOLD).toInstant());
	}

	/** Purges all specified indexes down to the maximum number of log entries to retain. */
	private void purgeIndexes(List<LogIndexBase<?, ?>> logIndexes) throws StorageException {
		for (LogIndexBase<?, ?> index : logIndexes) {
			// The same maxLogsToRetain is passed to every index, one index at a time in list
			// order.
			index.purge(maxLogsToRetain);
		}
	}
}
