// Stand-in for the analysis engine's repository update job: it reads the project's Git repository and indexes
// its commits, branches, files and line metrics (see GitRepositoryAnalyzer), then runs the code analyses
// (see SourceCodeAnalyzer), reads the issues of its issue trackers (see IssueTrackerUpdater) and updates its
// search index (CodeSearchSynchronizer).
package org.solmerio.engine.index.run.worker;

import com.melnevo.index.search.CodeSearchSynchronizer;

import org.solmerio.engine.index.core.trigger.ProjectTriggerBase;
import org.solmerio.engine.persistence.store.StorageException;

/** Brings the indexes of the job's project up to date with its repository. */
public class RepositoryUpdateTrigger extends ProjectTriggerBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		GitRepositoryAnalyzer analyzer = new GitRepositoryAnalyzer(indexLayer, job.getProject());
		analyzer.analyze();
		new SourceCodeAnalyzer(indexLayer, job.getProject(), analyzer.findRepositoryFolder()).analyze();
		new IssueTrackerUpdater(indexLayer, job.getProject()).update();
		CodeSearchSynchronizer.synchronize(indexLayer.openProjectStorageSystem(job.getProject()));
	}
}
