/*
 * Answers, for one request, whether its user may do something, using UserPermissions worked out
 * beforehand and, for projects, the project index. Global checks look the permission up in a set,
 * and basic checks look it up per entity in the lookup for a scope. Project checks first resolve
 * the given name to a project, then join the permissions granted on its id with those granted on
 * its alias. Each check method throws UnauthorizedException on the first missing permission, while
 * the has, may and userHas methods return a boolean. Methods without a project argument use the
 * project fixed at construction.
 */
package org.solmerio.engine.service.permissions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.PairList;

/**
 * What the user of a request may do, from the roles of the user and the user's groups. Project
 * permissions are assigned on a project's id or alias, and both count.
 */
public class ServicePermissions {

	/** The permissions of the user. */
	private final UserPermissions userPermissions;

	/** The project (id or alias) of the request, or null. */
	private final String projectOrAlias;

	/** The projects. */
	private final ProjectIndex projectIndex;

	/** The role assignments. */
	private final PermissionIndex permissionIndex;

	/** Constructor. */
	public ServicePermissions(UserPermissions userPermissions, String projectOrAlias, ProjectIndex projectIndex,
			PermissionIndex permissionIndex) {
		// projectOrAlias may be null; the no-argument project checks then pass null on and look
		// permissions up under null directly, without resolving a project.
		this.userPermissions = userPermissions;
		this.projectOrAlias = projectOrAlias;
		this.projectIndex = projectIndex;
		this.permissionIndex = permissionIndex;
	}

	/** Returns the user, or null if nobody is logged in. */
	public User getUser() {
		return userPermissions.getUser();
	}

	/** Returns a modifier of roles and assignments on behalf of the user. */
	public PermissionModifier createPermissionModifier() {
		// The modifier is handed this object and the shared permission index; nothing is cached
		// here, so each call builds a new modifier.
		return new PermissionModifier(this, permissionIndex);
	}

	/** Returns whether the user has the global permission. */
	public boolean hasGlobalPermission(EGlobalPermission permission) {
		return userPermissions.getGlobalPermissions().contains(permission);
	}

	/** Throws unless the user has all of the global permissions. */
	public void checkGlobalPermission(EGlobalPermission... permissions) throws UnauthorizedException {
		// Permissions are checked in the order given, and the first missing one is named in the
		// message; an empty argument list passes.
		for (EGlobalPermission permission : permissions) {
			if (!hasGlobalPermission(permission)) {
				throw new UnauthorizedException("The user lacks the global permission '" + permission.readableName + "'.");
			}
		}
	}

	/** Throws unless the user may access administrative services. */
	public void checkAccessAdministrativeServices() throws UnauthorizedException {
		checkGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES);
	}

	/** Throws unless the user may view the system status. */
	public void checkViewSystemStatus() throws UnauthorizedException {
		checkGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS);
	}

	/** Returns whether the user may view the system status. */
	public boolean mayViewSystemStatus() {
		return hasGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS);
	}

	/** Throws unless the user may trigger the analysis of the project by a commit hook: view it. */
	public void checkCommitHook(String project) throws StorageException, UnauthorizedException {
		checkProjectPermission(project, EProjectPermission.VIEW);
	}

	/** Returns whether the user may administer all dashboards. */
	public boolean hasAdminDashboardAccess() {
		return hasGlobalPermission(EGlobalPermission.ADMIN_DASHBOARDS);
	}

	/** Returns the permissions of the user on the entities of the scope. */
	public PermissionLookup<EBasicPermission> getPermissionLookup(EBasicPermissionScope scope) {
		// The lookup is the object held by UserPermissions itself, not a copy made here.
		return userPermissions.getBasicPermissions(scope);
	}

	/** Throws unless the user has the permissions on the entity of the scope, e.g. a group. */
	public void checkBasicPermission(EBasicPermissionScope scope, String entityId, EBasicPermission... permissions)
			throws UnauthorizedException {
		// The granted set is read once for the entity and then tested for each permission; with no
		// permissions given, the check passes.
		Set<EBasicPermission> granted = getPermissionLookup(scope).getPermissions(entityId);
		for (EBasicPermission permission : permissions) {
			if (!granted.contains(permission)) {
				throw new UnauthorizedException("The user lacks the permission '" + permission.readableName + "' on "
						+ scope.readableName + " " + entityId + ".");
			}
		}
	}

	/** Throws unless the user has the permission on all the entities of the scope. */
	public void checkBasicPermissionForAll(EBasicPermissionScope scope, Collection<String> entityIds,
			EBasicPermission permission) throws UnauthorizedException {
		// Stops at the first entity lacking the permission; an empty collection passes.
		for (String entityId : entityIds) {
			checkBasicPermission(scope, entityId, permission);
		}
	}

	/** Throws unless the current user may edit the user: the own user, or with the edit permission. */
	public void checkUserEdit(User currentUser, User user) throws UnauthorizedException {
		// Because user names are compared, a user needs no permission to edit itself; for anyone
		// else, EDIT in the USERS scope is checked under the target's user name.
		if (!currentUser.getUsername().equals(user.getUsername())) {
			checkBasicPermission(EBasicPermissionScope.USERS, user.getUsername(), EBasicPermission.EDIT);
		}
	}

	/** Throws unless the current user may read the user's options: the own ones, or with the view permission. */
	public void checkReadUserOptions(User currentUser, User user) throws UnauthorizedException {
		// Same rule as checkUserEdit, but VIEW suffices for another user's options.
		if (!currentUser.getUsername().equals(user.getUsername())) {
			checkBasicPermission(EBasicPermissionScope.USERS, user.getUsername(), EBasicPermission.VIEW);
		}
	}

	/** Returns the permissions of the user on projects, by project id or alias. */
	public PermissionLookup<EProjectPermission> getProjectPermissionLookup() {
		return userPermissions.getProjectPermissions();
	}

	/** Returns whether the project (id or alias) exists. */
	public boolean checkForExistingProject(String project) throws StorageException {
		return findProject(project) != null;
	}

	/** Returns the project with the id or alias, or null. */
	private ProjectInfo findProject(String project) throws StorageException {
		// A null project resolves to no project, so checkForExistingProject returns false for it.
		if (project == null) {
			return null;
		}
		// A direct hit in the index means the argument was a project id.
		ProjectInfo projectInfo = projectIndex.getValue(project);
		if (projectInfo != null) {
			return projectInfo;
		}
		// Otherwise every entry is scanned for a matching alias, which costs one pass over all
		// projects; the first project with that alias wins.
		PairList<String, ProjectInfo> projects = projectIndex.getAllEntries();
		for (int i = 0; i < projects.size(); i++) {
			if (project.equals(projects.getSecond(i).getAlias())) {
				return projects.getSecond(i);
			}
		}
		return null;
	}

	/** Returns the permissions of the user on the project (id or alias): those on its id and on its alias. */
	private Set<EProjectPermission> getProjectPermissions(String project) throws StorageException {
		ProjectInfo projectInfo = findProject(project);
		// For a name that resolves to no project, only the permissions assigned under that exact
		// name count.
		if (projectInfo == null) {
			return getProjectPermissionLookup().getPermissions(project);
		}
		// Example: with VIEW assigned on id p1 and EDIT on its alias core, asking for either p1 or
		// core yields VIEW and EDIT. The set from the id lookup is extended in place with the
		// alias permissions.
		Set<EProjectPermission> permissions = getProjectPermissionLookup().getPermissions(projectInfo.getId());
		permissions.addAll(getProjectPermissionLookup().getPermissions(projectInfo.getAlias()));
		return permissions;
	}

	/** Returns whether the user has the permission on the project (id or alias). */
	public boolean userHasProjectPermission(String project, EProjectPermission permission) throws StorageException {
		// The project is resolved again on each call, while checkProjectPermission resolves it
		// once for all the permissions it tests.
		return getProjectPermissions(project).contains(permission);
	}

	/** Returns whether the user has the permission on the project of the request. */
	public boolean userHasProjectPermission(EProjectPermission permission) throws StorageException {
		return userHasProjectPermission(projectOrAlias, permission);
	}

	/** Throws unless the user has the permissions on the project (id or alias). */
	public void checkProjectPermission(String project, EProjectPermission... permissions)
			throws StorageException, UnauthorizedException {
		// The project is resolved once and every permission is tested against the joined set; the
		// message names the project as the caller wrote it, id or alias.
		Set<EProjectPermission> granted = getProjectPermissions(project);
		for (EProjectPermission permission : permissions) {
			if (!granted.contains(permission)) {
				throw new UnauthorizedException("The user lacks the permission '" + permission.readableName
						+ "' on project " + project + ".");
			}
		}
	}

	/** Throws unless the user has the permissions on the project of the request. */
	public void checkProjectPermission(EProjectPermission... permissions) throws StorageException, UnauthorizedException {
		// Uses the request's project exactly as given at construction.
		checkProjectPermission(projectOrAlias, permissions);
	}

	/** Throws unless the user may make external uploads into the current project. */
	public void checkExternalUpload() throws StorageException, UnauthorizedException {
		checkProjectPermission(EProjectPermission.EXTERNAL_UPLOADS);
	}

	/** Throws unless the user may blacklist red findings of the project of the request. */
	public void checkEditRedBlacklistFindings() throws StorageException, UnauthorizedException {
		checkProjectPermission(EProjectPermission.EDIT_RED_FINDINGS_BLACKLIST);
	}

	/** Throws unless the user may blacklist yellow findings of the project of the request. */
	public void checkEditYellowBlacklistFindings() throws StorageException, UnauthorizedException {
		checkProjectPermission(EProjectPermission.EDIT_YELLOW_FINDINGS_BLACKLIST);
	}

	/** Returns whether the user may view the project (id or alias). */
	public boolean mayReadProject(String project) throws StorageException {
		return userHasProjectPermission(project, EProjectPermission.VIEW);
	}

	/**
	 * Throws unless the user may make a backup: that needs the global permission {@link EGlobalPermission#BACKUP},
	 * and each included project must be one the user may view. Global data needs nothing more.
	 */
	public void checkBackupPermissions(boolean includeGlobalData, Collection<String> includedProjects)
			throws StorageException, UnauthorizedException {
		// The global BACKUP permission is checked before any project, so without it no project is
		// looked at; after that, VIEW is required on each listed project.
		checkGlobalPermission(EGlobalPermission.BACKUP);
		for (String project : includedProjects) {
			checkReadInProject(project);
		}
	}

	/** Returns the projects the user may view, by alias where they have one, else by id. */
	public List<String> getVisibleProjectsIdsOrAliases() throws StorageException {
		// Projects being deleted or reanalyzed are left out, and aliases replace ids where they
		// are set.
		return getVisibleProjects(true, false, false);
	}

	/** Throws unless the user may view the project (id or alias). */
	public void checkReadInProject(String project) throws StorageException, UnauthorizedException {
		checkProjectPermission(project, EProjectPermission.VIEW);
	}

	/** Throws unless the user may view the project of the request. */
	public void checkReadCurrentProject() throws StorageException, UnauthorizedException {
		checkReadInProject(projectOrAlias);
	}

	/**
	 * Returns the projects the user may view. With resolveAliases, a project's alias is given
	 * instead of its id where it has one.
	 */
	public List<String> getVisibleProjects(boolean resolveAliases, boolean includeDeleting, boolean includeReanalyzing)
			throws StorageException {
		List<String> result = new ArrayList<>();
		PairList<String, ProjectInfo> projects = projectIndex.getAllEntries();
		for (int i = 0; i < projects.size(); i++) {
			ProjectInfo projectInfo = projects.getSecond(i);
			// Visibility is checked by id, which findProject resolves directly, so permissions on
			// the alias are still joined in through getProjectPermissions. A project is skipped if
			// the user may not view it, or if it is being deleted or reanalyzed and the matching
			// include flag is false.
			if (!mayReadProject(projectInfo.getId()) || (!includeDeleting && projectInfo.isDeleting())
					|| (!includeReanalyzing && projectInfo.isReanalyzing())) {
				continue;
			}
			String alias = projectInfo.getAlias();
			// A null or empty alias falls back to the index key. Example: with resolveAliases, a
			// project p1 aliased core is listed as core, while one without an alias is listed as
			// p1.
			if (resolveAliases && alias != null && !alias.isEmpty()) {
				result.add(alias);
			} else {
				result.add(projects.getFirst(i));
			}
		}
		return result;
	}

	/** Throws unless the user may edit the external findings descriptions and groups. */
	public void checkEditExternalFindingsSchema() throws UnauthorizedException {
		checkGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_FINDINGS_SCHEMA);
	}

	/** Throws unless the user may edit the external metric descriptions. */
	public void checkEditExternalMetricsSchema() throws UnauthorizedException {
		checkGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_METRICS_SCHEMA);
	}

	/** Throws unless the user may configure projects, i.e. create them. */
	public void checkConfigureProjects() throws UnauthorizedException {
		checkGlobalPermission(EGlobalPermission.CREATE_PROJECTS);
	}
}
