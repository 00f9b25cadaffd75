// Stand-in for the analysis engine's repository update job: it reads the project's Git repository and indexes
// its commits, branches, files and line metrics (see GitRepositoryAnalyzer), then runs the code analyses
// (see SourceCodeAnalyzer), merges the committed uploads not merged yet, such as those a reanalysis or a project copy
// keeps (see IntegrateImportedAnalysisResultsTrigger), reads the issues of its issue trackers (see IssueTrackerUpdater)
// and updates its search index (CodeSearchSynchronizer).
package org.solmerio.engine.index.run.worker;

import com.melnevo.index.external.input.IntegrateImportedAnalysisResultsTrigger;
import com.melnevo.index.search.CodeSearchSynchronizer;

import org.solmerio.engine.index.core.JobDescriptor;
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
		IntegrateImportedAnalysisResultsTrigger integration = new IntegrateImportedAnalysisResultsTrigger();
		integration.setJob(new JobDescriptor(job.getProject(), IntegrateImportedAnalysisResultsTrigger.class, null,
				"Merge of the uploads not merged yet"));
		integration.run(indexLayer);
		new IssueTrackerUpdater(indexLayer, job.getProject()).update();
		CodeSearchSynchronizer.synchronize(indexLayer.openProjectStorageSystem(job.getProject()));
	}
}
