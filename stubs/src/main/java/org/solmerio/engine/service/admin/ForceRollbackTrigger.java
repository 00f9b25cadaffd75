// Stand-in for the analysis engine's forced rollback job: the engine drops its results after a commit and analyses
// again from there; the stand-in analysis keeps its results by commit, so the job brings them up to date again.
package org.solmerio.engine.service.admin;

import org.solmerio.engine.index.core.trigger.ProjectTriggerBase;
import org.solmerio.engine.index.run.worker.GitRepositoryAnalyzer;
import org.solmerio.engine.persistence.store.StorageException;

/** Analyses the job's project again, as far as its repository has commits not analysed yet. */
public class ForceRollbackTrigger extends ProjectTriggerBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		getLogger().info("Rollback of project " + job.getProject() + ": " + job.getDescription());
		new GitRepositoryAnalyzer(indexLayer, job.getProject()).analyze();
	}
}
