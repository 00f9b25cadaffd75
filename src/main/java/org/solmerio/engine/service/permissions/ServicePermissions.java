package org.solmerio.engine.service.permissions;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.PairList;

/** What the user of a request may do. */
public class ServicePermissions {

	/** The user, or null if nobody is logged in. */
	private final User user;

	/** The index layer. */
	private final IndexLayer indexLayer;

	/** The global permissions of the user, read on first use. */
	private Set<EGlobalPermission> globalPermissions;

	/** The project of the request, or null. */
	private final String projectId;

	/** Constructor. */
	public ServicePermissions(User user, IndexLayer indexLayer) {
		this(user, indexLayer, null);
	}

	/** Constructor for a request on the project. */
	public ServicePermissions(User user, IndexLayer indexLayer, String projectId) {
		this.user = user;
		this.indexLayer = indexLayer;
		this.projectId = projectId;
	}

	/** Returns whether the user has the global permission. */
	public boolean hasGlobalPermission(EGlobalPermission permission) {
		if (user == null) {
			return false;
		}
		if (globalPermissions == null) {
			try {
				globalPermissions = indexLayer.openGlobalIndex(PermissionIndex.class).getGlobalPermissions(user.getUsername());
			} catch (StorageException e) {
				throw new IllegalStateException("Could not read the global permissions: " + e.getMessage(), e);
			}
		}
		return globalPermissions.contains(permission);
	}

	/** Throws unless the user has all of the global permissions. */
	public void checkGlobalPermission(EGlobalPermission... permissions) throws UnauthorizedException {
		for (EGlobalPermission permission : permissions) {
			if (!hasGlobalPermission(permission)) {
				throw new UnauthorizedException("The user lacks the global permission '" + permission.readableName + "'.");
			}
		}
	}

	/**
	 * Throws unless the user has the permissions on the project. Until project roles are assigned,
	 * only users who may access administrative services hold project permissions.
	 */
	public void checkProjectPermission(String projectId, EProjectPermission... permissions)
			throws StorageException, UnauthorizedException {
		if (!hasGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)) {
			throw new UnauthorizedException("The user lacks the permission '" + permissions[0].readableName
					+ "' on project " + projectId + ".");
		}
	}

	/**
	 * Throws unless the user has the permissions on the entity of the scope, e.g. a group. Until
	 * such roles are assigned, only users who may access administrative services hold them.
	 */
	public void checkBasicPermission(EBasicPermissionScope scope, String entityId, EBasicPermission... permissions)
			throws StorageException, UnauthorizedException {
		if (!hasGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)) {
			throw new UnauthorizedException("The user lacks the permission '" + permissions[0].readableName + "' on "
					+ scope.readableName + " " + entityId + ".");
		}
	}

	/**
	 * Returns the projects the user may view. Users who may access administrative services see
	 * all projects. With resolveAliases, a project's alias is given instead of its id where it
	 * has one.
	 */
	public List<String> getVisibleProjects(boolean resolveAliases, boolean includeDeleting, boolean includeReanalyzing)
			throws StorageException {
		List<String> result = new ArrayList<>();
		if (!hasGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)) {
			return result;
		}
		PairList<String, ProjectInfo> projects = indexLayer.openGlobalIndex(ProjectIndex.class).getAllEntries();
		for (int i = 0; i < projects.size(); i++) {
			ProjectInfo project = projects.getSecond(i);
			if ((!includeDeleting && project.isDeleting()) || (!includeReanalyzing && project.isReanalyzing())) {
				continue;
			}
			String alias = project.getAlias();
			if (resolveAliases && alias != null && !alias.isEmpty()) {
				result.add(alias);
			} else {
				result.add(projects.getFirst(i));
			}
		}
		return result;
	}

	/**
	 * Returns the lookup of the user's project permissions: until project roles are assigned, users who may access
	 * administrative services hold all of them, others none.
	 */
	public PermissionLookup<EProjectPermission> getProjectPermissionLookup() throws StorageException {
		Set<EProjectPermission> all = EnumSet.allOf(EProjectPermission.class);
		Set<EProjectPermission> none = EnumSet.noneOf(EProjectPermission.class);
		boolean admin = hasGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES);
		return projectId -> admin ? all : none;
	}

	/** Returns a modifier of role assignments on behalf of the user. */
	public PermissionModifier createPermissionModifier() {
		return new PermissionModifier(this);
	}

	/** Throws unless the user may configure projects, i.e. create them. */
	public void checkConfigureProjects() throws StorageException, UnauthorizedException {
		checkGlobalPermission(EGlobalPermission.CREATE_PROJECTS);
	}

	/** Returns whether the user holds the permission on the project. */
	public boolean userHasProjectPermission(String projectId, EProjectPermission permission) throws StorageException {
		return getProjectPermissionLookup().getPermissions(projectId).contains(permission);
	}

	/** Throws unless the user has the permissions on the project of the request. */
	public void checkProjectPermission(EProjectPermission... permissions) throws StorageException, UnauthorizedException {
		checkProjectPermission(projectId, permissions);
	}

	/** Throws unless the user may access administrative services. */
	public void checkAccessAdministrativeServices() throws UnauthorizedException {
		checkGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES);
	}
}
