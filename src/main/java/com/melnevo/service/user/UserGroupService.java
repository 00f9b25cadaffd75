/*
 * Serves the global user-groups/ service as a list of UserGroup elements by filling in the hooks
 * of ElementListServiceBaseOld for reading, listing, creating, updating and deleting groups, and
 * for checking and granting the matching permissions. process opens the global UserGroupIndex into
 * the groupIndex field before handing the query to the base class, and the element hooks read and
 * write groups through that field. Membership changes reach the users through UserGroupUtils,
 * using the user index and the message broker. Rights on a single group live in the basic GROUPS
 * permission scope, keyed by the group name.
 */
package com.melnevo.service.user;

import com.melnevo.service.permissions.PermissionFilterUtils;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ElementListServiceBaseOld;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserGroupUtils;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * User group service. Manages {@link UserGroup}.
 */
@ASolmeRioService(id = "user-groups/", scopes = { ESolmeRioServiceScope.GLOBAL } )
@ASolmeRioServiceDoc(description = "Allows changing user groups.")
public class UserGroupService extends ElementListServiceBaseOld<UserGroup> {

	/** The group index */
	private UserGroupIndex groupIndex;

	/** Constructor */
	public UserGroupService() {
		super(UserGroup.class);
	}

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The index is reopened on every query and kept in a field, so the hooks that read
		// groupIndex rely on process having set it for the current query.
		groupIndex = openGlobalIndex(UserGroupIndex.class, null);
		return super.process(query);
	}

	/** Returns the user index. */
	private UserIndex getUserIndex() throws StorageException {
		return openGlobalIndex(UserIndex.class, null);
	}

	/** {@inheritDoc} */
	@Override
	protected UserGroup getElement(String groupName, HttpQuery query) throws StorageException {
		// Looks the group up by name in the index opened by process; the query itself is not used.
		return groupIndex.getValue(groupName);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkGetAllPermissions() {
		// everyone may list groups. Users of other groups / groups without a
		// viewing permission just can't be selected.
	}

	/** {@inheritDoc} */
	@Override
	protected String[] listElementNames() throws StorageException {
		// Builds the names from the same filtered groups that listElements returns, so both
		// listings agree on which groups the current permissions let through.
		return CollectionUtils.toArray(
				CollectionUtils.map(PermissionFilterUtils.getVisibleGroups(getPermissions(), groupIndex),
						group -> group.getName()),
				String.class);
	}

	/** {@inheritDoc} */
	@Override
	protected UserGroup[] listElements() throws StorageException {
		return CollectionUtils.toArray(PermissionFilterUtils.getVisibleGroups(getPermissions(), groupIndex),
				UserGroup.class);
	}

	/** {@inheritDoc} */
	@Override
	protected void deleteElement(UserGroup deletedGroup, HttpQuery query)
			throws StorageException, InternalServiceException {

		// The Administrators group is matched by its exact name and is never deleted; the check
		// runs before any membership is touched, so a refused delete leaves all users unchanged.
		if ("Administrators".equals(deletedGroup.getName())) {
			throw new InternalServiceException("The group Administrators can't be deleted.");
		}

		// Members are detached from the group through the user index and message broker first, and
		// only then is the group entry dropped from the index.
		UserGroupUtils.removeAllUsersFromGroup(deletedGroup, getUserIndex(), getServiceInfo().getMessageBroker());
		groupIndex.removeGroup(deletedGroup.getName());
	}

	/** {@inheritDoc} */
	@Override
	protected void deletePermissions(UserGroup deletedGroup)
            throws StorageException, UnauthorizedException {
		String groupName = deletedGroup.getName();
		// Clears every basic role assignment held on this group's name in the GROUPS scope, then
		// deletes the project roles given to the group, so no rights outlive it.
		getPermissions().createPermissionModifier().removeBasicRoleInstanceAssignments(
				EBasicPermissionScope.GROUPS, groupName);
		PermissionIndex permissionIndex = openGlobalIndex(PermissionIndex.class, null);
		permissionIndex.deleteProjectRolesForGroup(groupName);
	}

	/** {@inheritDoc} */
	@Override
	protected void updateElement(UserGroup existingGroup, UserGroup newGroup, HttpQuery query)
			throws StorageException, ServiceException {

        String currentUserName = getUser().getUsername();
		// Refuses only when the group is Administrators, the current user is in it now, and the
		// current user is missing from newGroup's user names. Removing other members or adding
		// oneself passes, and the refusal comes before anything is written.
		if ("Administrators".equals(existingGroup.getName()) &&
                existingGroup.getUserNames().contains(currentUserName) && !newGroup.getUserNames().contains(currentUserName)) {
			throw new BadRequestException(
					"Users aren't allowed to remove themselves from the group Administrators.");
		}

		// Membership is synced to the users before the index changes; the old entry is removed
		// under the existing name and then newGroup is stored, so no entry stays behind under the
		// old name if newGroup carries a different one.
		UserGroupUtils.updateGroupMembership(
				existingGroup, newGroup, getUserIndex(), getServiceInfo().getMessageBroker());
		groupIndex.removeGroup(existingGroup.getName());
		groupIndex.setGroup(newGroup);
	}

	/** {@inheritDoc} */
	@Override
	protected void createElement(UserGroup newElement, HttpQuery query) throws StorageException {
        UserGroupUtils.addToGroup(newElement, newElement.getUserNames(), getUserIndex(),
                getServiceInfo().getMessageBroker());
		groupIndex.setGroup(newElement);
	}

	/** Requires the VIEW permission on the group. */
	@Override
	protected void checkGetPermissions(UserGroup group) throws UnauthorizedException {
		// Reading one group needs VIEW on that group's name, while listing all groups needs no
		// check at all.
		getPermissions().checkBasicPermission(EBasicPermissionScope.GROUPS, group.getName(),
				EBasicPermission.VIEW);
	}

	/** Requires the DELETE permission on the group. */
	@Override
	protected void checkDeletePermissions(UserGroup group) throws UnauthorizedException {
		getPermissions().checkBasicPermission(EBasicPermissionScope.GROUPS, group.getName(),
				EBasicPermission.DELETE);
	}

	/** Requires the EDIT permission on the group. */
	@Override
	protected void checkEditPermissions(UserGroup group) throws UnauthorizedException {
		getPermissions().checkBasicPermission(EBasicPermissionScope.GROUPS, group.getName(),
				EBasicPermission.EDIT);
	}

	/** The creation of a new group is limited by a global permission. */
	@Override
	protected void checkCreatePermissions() throws UnauthorizedException {
		getPermissions().checkGlobalPermission(EGlobalPermission.CREATE_GROUPS);
	}

	/** The current user gets owner of the group. */
	@Override
	protected void createPermissions(UserGroup group) throws StorageException, UnauthorizedException {
		// Makes the creator the owner of the new group in the GROUPS scope, keyed by the group
		// name.
		getPermissions().createPermissionModifier().makeCurrentUserOwner(
				EBasicPermissionScope.GROUPS, group.getName());
	}

}
