package org.solmerio.engine.index.run.scheduling;

import java.util.List;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import org.solmerio.engine.persistence.store.StorageException;

/** The queue of jobs of a project, kept in its {@link ProjectAnalysisProgressIndex}. */
public class JobQueue {

	/** Appends the job to the queue of its project. */
	public static void enqueue(IndexLayer indexLayer, JobDescriptor job) throws StorageException {
		openIndex(indexLayer, job.getProject()).addJob(JobQueue.class.getSimpleName(), job);
	}

	/** Returns the jobs waiting in the queue of the project, oldest first. */
	public static List<JobDescriptor> getJobs(IndexLayer indexLayer, String projectId) throws StorageException {
		return openIndex(indexLayer, projectId).getJobs(JobQueue.class.getSimpleName());
	}

	/** Opens the progress index of the project. */
	private static ProjectAnalysisProgressIndex openIndex(IndexLayer indexLayer, String projectId)
			throws StorageException {
		return indexLayer.openNonHistorizedProjectIndex(ProjectAnalysisProgressIndex.class, projectId);
	}
}
