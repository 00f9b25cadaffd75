/*
 * Builds one directory listing for a uniform path by merging the container information of every
 * project visible to the caller. For each project, the alias is resolved and the project's storage
 * is read at the head of its default branch. Either the issue metric index or a path-selected
 * container index supplies that project's ContainerInfo, whose children are merged into one shared
 * result. At the root, the non-code, issues and test prefixes are added as child containers. If
 * the merged listing is empty, process walks up through parent paths until something is found or
 * the path is empty.
 */
package org.solmerio.engine.service.resource;

import java.util.Set;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * A service to return directory information on several projects.
 */
@ASolmeRioService(id = "all-projects-directories", scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Return global directory info by searching in all project")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "global ContainerInfo", description = "Returns global container info by merging project ContainerInfo")
public class GlobalResourceContainerInfoService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException {

		String pathOfParentDirectory = StringUtils.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");

		ContainerInfo resultContainerInfo = getMergedContainerInfoOfAllProjects(pathOfParentDirectory);

		// Example: for target "a/b/c" with no children in any project, the loop retries with each
		// parent path in turn and stops at the first non-empty merge. Once the path is empty, the
		// loop ends with whatever that last merge returned.
		while (!pathOfParentDirectory.isEmpty() && resultContainerInfo.isEmpty()) {
			pathOfParentDirectory = UniformPathUtils.getParentPath(pathOfParentDirectory);
			resultContainerInfo = getMergedContainerInfoOfAllProjects(pathOfParentDirectory);
		}

		return serializeObjectToHttp(resultContainerInfo, query);
	}

	/**
	 * Each project is read at the head of its own default branch, so no time parameter from the
	 * query affects this listing.
	 */
	private static HistoryAccessOption getHistoryAccessOptionForProjectAtHead(
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		String defaultBranchName = projectStorageSystem
				.openProjectIndex(CommitDescriptorIndex.class, null).getDefaultBranchName();
		return HistoryAccessOption.readHead(defaultBranchName);
	}

	/**
	 * @param uniformPath
	 *            the path for which container info is queried
	 * @return the merged container info of all projects. Child entries present
	 *         in several projects are marked as containers if any of them is a
	 *         container
	 */
	private ContainerInfo getMergedContainerInfoOfAllProjects(String uniformPath) throws StorageException {
		// Opened once per merge and reused to map each visible name or alias to its project name.
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		ContainerInfo resultContainerInfo = new ContainerInfo(uniformPath);
		for (String projectOrAlias : getVisibleProjectsWithAliasResolution()) {
			String project = projectIndex.resolveAlias(projectOrAlias);

			// Every project folds its children into the same result object, so later projects
			// update entries added by earlier ones.
			mergeContainerInfoOfCurrentProjectIntoResult(uniformPath, getIndexLayer(), resultContainerInfo, project);
		}
		return resultContainerInfo;
	}

	private static void mergeContainerInfoOfCurrentProjectIntoResult(String uniformPath, IndexLayer indexLayer,
			ContainerInfo resultContainerInfo, String projectName) throws StorageException {
		ContainerInfo projectContainerInfo = getContainerInfoOfProject(indexLayer, projectName, uniformPath,
				uniformPath);

		mergeContainerInfo(projectContainerInfo, resultContainerInfo);
		// Only the root listing gets these prefix containers, and they are added after the
		// project's regular children.
		if (StringUtils.isEmpty(uniformPath)) {
			addContainerAtRoot(indexLayer, resultContainerInfo, projectName, UniformPath.EType.NON_CODE);
			addContainerAtRoot(indexLayer, resultContainerInfo, projectName, UniformPath.EType.ISSUES);
			addContainerAtRoot(indexLayer, resultContainerInfo, projectName, UniformPath.EType.TEST);
		}
	}

	private static void addContainerAtRoot(IndexLayer indexLayer, ContainerInfo resultContainerInfo, String projectName,
			UniformPath.EType type) throws StorageException {
		String prefix = type.getPrefix();
		ContainerInfo containerInfo = getContainerInfoOfProject(indexLayer, projectName, prefix, prefix);
		// A null container info means the project has nothing under that prefix, so no child is
		// added for it.
		if (containerInfo != null) {
			resultContainerInfo.insertOrUpdateChildContainer(prefix, prefix);
		}
	}

	/**
	 * uniformPath is the lookup key and uniformPathForContainerSelection chooses the index; both
	 * callers here pass the same string for the two parameters.
	 */
	private static ContainerInfo getContainerInfoOfProject(IndexLayer indexLayer, String projectName,
			String uniformPath, String uniformPathForContainerSelection) throws StorageException {
		SchemaAwareStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectName);

		HistoryAccessOption historyAccessOption = getHistoryAccessOptionForProjectAtHead(projectStorageSystem);

		// Issue metric paths are served by the issue metric index
		if (IssueMetricIndex.isIssueMetricPath(uniformPathForContainerSelection)) {
			return projectStorageSystem.openProjectIndex(IssueMetricIndex.class, null)
					.getContainerInfoForPath(uniformPath);
		} else {
			return ResourceServiceUtils
					.openContainerIndex(uniformPathForContainerSelection, projectStorageSystem, historyAccessOption)
					.getValue(uniformPath);
		}
	}

	private static void mergeContainerInfo(ContainerInfo projectContainerInfo, ContainerInfo resultContainerInfo) {
		// A project without an entry for the path contributes nothing to the merge.
		if (projectContainerInfo == null) {
			return;
		}
		Set<String> resultContainerInfoChildren = resultContainerInfo.getChildren();
		for (String projectChildEntry : projectContainerInfo.getChildren()) {
			mergeContainerInfoEntry(projectChildEntry, projectContainerInfo, resultContainerInfoChildren,
					resultContainerInfo);
		}
	}

	private static void mergeContainerInfoEntry(String projectChildEntry, ContainerInfo projectContainerInfo,
			Set<String> resultContainerInfoChildren, ContainerInfo resultContainerInfo) {
		String projectChildEntryHash = projectContainerInfo.getHash(projectChildEntry);
		// Container status wins on conflict: if the child is already in the result and either side
		// marks it as a container, its hash becomes the "container:" marker. Example: project A
		// lists "lib" with a file hash and project B lists "lib" with a "container:" hash, so
		// after both merges "lib" is stored as a container. A child seen for the first time keeps
		// the project's own hash.
		if (resultContainerInfoChildren.contains(projectChildEntry)
				&& (resultContainerInfo.childIsAContainer(projectChildEntry)
						|| projectChildEntryHash.startsWith("container:"))) {
			projectChildEntryHash = "container:";
		}
		resultContainerInfo.insertOrUpdateChildElementWithHash(projectChildEntry, projectChildEntryHash);
	}

}
