/*
 * Resolves a slide's project and opens its storage. resolveProjectAndReturnId rejects a missing
 * path or an unknown project or alias as a bad request, then checks VIEW permission on the
 * resolved id. resolveProjectAndReturnLocalStorageInfo runs that check before opening anything,
 * and getLocalStorageInfo wraps the project and global storage systems in an anonymous
 * IStorageInfo.
 */
package com.melnevo.service.reports.slides;

import com.melnevo.index.quality_report.slides.ProjectBranchPath;

import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/** Base of the services that render the slides of quality reports from a project's data. */
public abstract class SlideServiceBase extends ApiBase {

	/** Returns the id of the slide's project, which must exist and be visible to the user. */
	protected String resolveProjectAndReturnId(ProjectBranchPath projectBranchPath)
			throws BadRequestException, StorageException, UnauthorizedException {
		if (projectBranchPath == null) {
			throw new BadRequestException("The slide names no project.");
		}
		// The slide may name either a project id or an alias; resolveProject maps both to one
		// ProjectInfo.
		ProjectInfo project = getIndexLayer().resolveProject(projectBranchPath.getProjectOrAlias());
		if (project == null) {
			throw new BadRequestException("Project " + projectBranchPath.getProjectOrAlias() + " does not exist.");
		}
		// The permission is checked on the resolved id, so naming an alias grants no other rights
		// than naming the project. A denial throws UnauthorizedException.
		getPermissions().checkProjectPermission(project.getId(), EProjectPermission.VIEW);
		return project.getId();
	}

	/** Returns the storage systems of the slide's project, which must exist and be visible to the user. */
	protected IStorageInfo resolveProjectAndReturnLocalStorageInfo(ProjectBranchPath projectBranchPath)
			throws BadRequestException, StorageException, UnauthorizedException {
		// Existence and permission are checked before any storage is opened; calling
		// getLocalStorageInfo directly with an id skips both checks.
		return getLocalStorageInfo(resolveProjectAndReturnId(projectBranchPath));
	}

	/** Returns the storage systems of the project (its id). */
	protected IStorageInfo getLocalStorageInfo(String projectId) {
		// Both systems are obtained once, when the info is built; the anonymous class returns the
		// same instances on every call.
		CommitResolvingStorageSystem projectStorageSystem = getIndexLayer().openProjectStorageSystem(projectId);
		SchemaAwareStorageSystem globalStorageSystem = getGlobalStorageSystem();
		return new IStorageInfo() {

			/** {@inheritDoc} */
			@Override
			public CommitResolvingStorageSystem getProjectStorageSystem() {
				return projectStorageSystem;
			}

			/** {@inheritDoc} */
			@Override
			public SchemaAwareStorageSystem getGlobalStorageSystem() {
				return globalStorageSystem;
			}
		};
	}
}
