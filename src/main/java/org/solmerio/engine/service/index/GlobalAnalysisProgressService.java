/*
 * Reports analysis progress for every project visible to the caller as a map from project name to
 * progress descriptors. Each list is built by the shared base-class method from the project's
 * progress index and repository log index. Maintenance projects are skipped. A project whose
 * indices cannot be opened or read is logged and left out of the map rather than failing the whole
 * response.
 */
package org.solmerio.engine.service.index;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import org.solmerio.engine.index.run.scheduling.SchedulingConstants;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.AnalysisProgressDescriptor;

/**
 * Service providing global analysis progress information.
 */
@ASolmeRioService(id = "analysis-progress", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Service for reporting the global analysis progress.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Map<String, List<RevisionAnalysisProgress>>", description = "Returns the progress for all projects.")
public class GlobalAnalysisProgressService extends AnalysisProgressServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET);

		// Callers with system-status view rights pass directly; anyone else must have
		// administrative access, or this check throws.
		if (!getPermissions().mayViewSystemStatus()) {
			// only users with administrative privileges may view this
			getPermissions().checkAccessAdministrativeServices();
		}

		Map<String, List<AnalysisProgressDescriptor>> result = new HashMap<>();

		// Project names are taken without alias resolution, and those same names become the keys
		// of the result map.
		for (String project : getVisibleProjectsWithoutAliasResolution()) {
			if (SchedulingConstants.isMaintenance(project)) {
				continue;
			}
			// The try covers one project only, so a storage error for that project does not abort
			// the loop over the others.
			try {
				ProjectAnalysisProgressIndex progressIndex = getIndexLayer()
						.openNonHistorizedProjectIndex(ProjectAnalysisProgressIndex.class, project);
				RepositoryLogIndex logIndex = getIndexLayer()
						.openNonHistorizedProjectIndex(RepositoryLogIndex.class, project);
				result.put(project, createProgressDescriptors(progressIndex, logIndex));
			} catch (StorageException e) {
				// The project is simply absent from the result, so a client cannot tell a failed
				// project from one without progress data.
				getLogger().error("Error obtaining information for project " + project + ": " + e.getMessage(), e);
			}
		}
		return serializeObjectToHttp(result, query);
	}
}
