/*
 * Builds an ETag fragment from the analysis progress of every commit listed in the project's
 * ProjectAnalysisProgressIndex. The fragment changes whenever a commit is added or its progress
 * moves.
 */
package org.solmerio.engine.service.api.cache.etag.contributor;

import javax.ws.rs.container.ContainerRequestContext;

import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import org.solmerio.engine.index.shared.RevisionAnalysisProgress;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;

/** Contributes the analysis state of the request's project to the ETag: the progress of its analyzed commits. */
public class AnalysisStateContributor implements IETagContributor {

	/** {@inheritDoc} */
	@Override
	public String generateETagFragment(ContainerRequestContext requestContext, ISolmeRioServiceInfo serviceInfo)
			throws Exception {
		StringBuilder fragment = new StringBuilder();
		for (RevisionAnalysisProgress progress : serviceInfo.getProjectStorageSystem()
				.openProjectIndex(ProjectAnalysisProgressIndex.class, null).getProgress()) {
			// Appends "commit=progress;" per entry in the index's order, e.g. a commit c1 with
			// progress p gives "c1=p;".
			fragment.append(progress.getCommit()).append('=').append(progress.getProgress()).append(';');
		}
		return fragment.toString();
	}
}
