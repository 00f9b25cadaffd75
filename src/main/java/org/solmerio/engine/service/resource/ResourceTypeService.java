/*
 * Reports the resource type of a path, or, with children=true, a map from each child of that path
 * to its type. Issue metric paths are answered by the issue metric index. All other paths go to
 * the container index opened at the history point from the query. With checkDefaultBranch, an
 * UNKNOWN type at a history point other than the default branch head triggers a second lookup at
 * that head. Child maps leave out architecture definition files.
 */
package org.solmerio.engine.service.resource;

import java.util.ArrayList;
import java.util.Map;

import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.AnalysisAwareQueryBasedCachingService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service for retrieving the type of a resource (EResourceType).
 */
@ASolmeRioService(id = "resource-type", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Returns the type of a resource.")
@ASolmeRioServiceMethodDoc(
		method = EHttpMethod.GET,
		returnValue = "String|Map<String, String>",
		description = "Returns the type of the uniform path given after the slash as an EResourceType "
				+ "or the types of the children of the uniform path.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(
				name = "children",
				methods = EHttpMethod.GET,
				description = "If this parameter is true, the type of all children of the given uniform path is "
						+ "returned instead. For children that are containers, this will be the type of their "
						+ "deepestRelativePathWithMoreThanOneChild."),
		@ASolmeRioServiceParameterDoc(
				name = "t",
				description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) "
						+ "for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon."
		)})
public class ResourceTypeService extends AnalysisAwareQueryBasedCachingService {

	/** The query parameter for supporting the child directory query. */
	public static final String CHILDREN_PARAMETER = "children";

	/** The query parameter that checks default branch head if the type is unknown */
	public static final String CHECK_DEFAULT_BRANCH_PARAMETER = "checkDefaultBranch";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkReadCurrentProject();
		// Same normalization as the directory service: the cleaned target without a trailing
		// slash, so the root becomes the empty path.
		String uniformPath = StringUtils.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");
		HistoryAccessOption historyAccessOption = determineHistoryOption(query);

		boolean fetchChildTypes = query.getBooleanParameter(CHILDREN_PARAMETER);
		// This flag only affects single-type lookups; child-type queries and issue metric paths
		// never consult it.
		boolean checkDefaultBranch = query.getBooleanParameter(CHECK_DEFAULT_BRANCH_PARAMETER);

		if (IssueMetricIndex.isIssueMetricPath(uniformPath)) {
			// Issue metric paths ignore both the history option and the default-branch fallback,
			// and they return before the container index is opened.
			IssueMetricIndex issueMetricIndex = openProjectIndex(IssueMetricIndex.class, null);
			if (fetchChildTypes) {
				return serializeObjectToHttp(issueMetricIndex.getChildResourceTypesForPath(uniformPath),
						query);
			} else {
				return serializeObjectToHttp(issueMetricIndex.getResourceTypeForPath(uniformPath), query);
			}
		}

		ContainerIndex index = ResourceServiceUtils.openContainerIndex(uniformPath, getProjectStorageSystem(),
				historyAccessOption);

		if (fetchChildTypes) {
			// Child types are always taken at the requested history point, with no default-branch
			// retry.
			return serializeObjectToHttp(getChildTypes(uniformPath, index), query);
		} else {
			EResourceType resourceType = index.getResourceType(uniformPath);
			HistoryAccessOption defaultBranchHead = readDefaultBranchHead();
			// The retry needs all three conditions. For example, a query at a feature branch where
			// the path is UNKNOWN and checkDefaultBranch is true is reopened at the default head.
			// If the query already targets that head, the retry would read the same data, so it is
			// skipped.
			if (checkDefaultBranch && resourceType == EResourceType.UNKNOWN && !historyAccessOption.equals(defaultBranchHead)) {
				index = ResourceServiceUtils
						.openContainerIndex(uniformPath, getProjectStorageSystem(), defaultBranchHead);
				// The second lookup's answer is returned as is, even if it is UNKNOWN too.
				return serializeObjectToHttp(index.getResourceType(uniformPath), query);
			} else {
				return serializeObjectToHttp(resourceType, query);
			}
		}
	}

	/**
	 * Delegates to {@link ContainerIndex#getResourceTypes(List)} to find all types of children of uniformPath mapping
	 * children names to their types.
	 */
	private static Map<String, EResourceType> getChildTypes(String uniformPath, ContainerIndex index)
			throws StorageException {
		// Returns the types of the children of uniformPath, keyed by child name. The parent record
		// supplies the child names, and the container index resolves their types in one call.
		ContainerInfo parentInfo = index.getValue(uniformPath);
		if (parentInfo == null) {
			// A path with no record yields an empty map rather than an error, so a missing
			// directory looks like an empty one.
			return CollectionUtils.emptyMap();
		}
		// The filter tests the child key, removing architecture definition files just as the
		// directory service does for its records.
		return index.getResourceTypes(new ArrayList<>(parentInfo.getChildren()))
				.filter((child, eResourceType) -> !ArchitectureMetricsUtils.isArchitectureDefinitionFile(child))
				.toMap();
	}
}
