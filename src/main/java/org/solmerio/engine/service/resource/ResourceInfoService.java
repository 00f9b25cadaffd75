/*
 * Answers a read of the directory record for one target path. It checks read access, normalizes
 * the path, and then takes one of two routes. Issue metric paths are answered directly by the
 * issue metric index. All other paths are read from the container index at the history point taken
 * from the query. Outside architecture artifact paths, architecture definition files are dropped
 * from the record's children before the record is serialized.
 */
package org.solmerio.engine.service.resource;

import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.AnalysisAwareQueryBasedCachingService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;

/** Service for retrieving resource information (ContainerIndex). */
@ASolmeRioService(id = "dir", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Returns the resource/directory information for a resource or a resource sub-tree.")
@ASolmeRioServiceMethodDoc(
		method = EHttpMethod.GET,
		returnValue = "ContainerInfo or List<ContainerInfo>",
		description = "Returns the directory record for the resource provided after the slash. For recursive queries, "
				+ "returns a list with all records of directories found in the sub-tree.")
@ASolmeRioServiceParameterDoc(
		name = "t",
		description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) "
				+ "for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.")
public class ResourceInfoService extends AnalysisAwareQueryBasedCachingService {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Runs before any index is opened, so a caller without read access gets an error instead
		// of data or a null.
		getPermissions().checkReadCurrentProject();
		// After cleaning, one trailing slash is stripped, so "src/main/" and "src/main" look up
		// the same key.
		String uniformPath = StringUtils.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");

		ContainerInfo container;
		if (IssueMetricIndex.isIssueMetricPath(uniformPath)) {
			// This branch returns at once, so issue metric records never pass through the
			// architecture child filter below.
			IssueMetricIndex index = openProjectIndex(IssueMetricIndex.class, null);
			return serializeObjectToHttp(index.getContainerInfoForPath(uniformPath), query);
		} else {
			// The history option comes from the query's "t" parameter, which may name a branch and
			// a timestamp.
			ContainerIndex index = ResourceServiceUtils.openContainerIndex(uniformPath, getProjectStorageSystem(),
					determineHistoryOption(query));
			container = index.getValue(uniformPath);
			if (container == null) {
				// A missing record is reported as a serialized null for any non-empty path.
				if (!StringUtils.isEmpty(uniformPath)) {
					return serializeObjectToHttp(null, query);
				}
				// Only the project root, whose path is empty, falls back to an empty record, so a
				// root query always yields an object.
				container = new ContainerInfo("");
			}
		}

		// The filter is skipped when the requested path is itself an architecture artifact path,
		// so such queries still list definition files.
		if (!ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			container.removeMatchingChildren(ArchitectureMetricsUtils::isArchitectureDefinitionFile);
		}
		return serializeObjectToHttp(container, query);
	}
}
