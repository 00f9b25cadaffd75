/*
 * Base for group operations that read exactly one remote server through an IRemoteGroupSource.
 * Both the group source and the server label are fixed per instance. Subclasses implement process
 * for one request and share applyRemoteGroup, which rebuilds a local group from a remote one and
 * updates its members' accounts.
 */
package com.melnevo.core.authenticate.base;

import java.util.Collections;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.run.progress.AnalysisProgressIndexBase;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserGroupUtils;
import org.solmerio.engine.service.user.UserIndex;

/**
 * An operation on the groups of this server that reads from one remote server.
 *
 * @param <T>
 *            the type of the operation's result
 */
public abstract class AuthenticationToolServiceStrategyBase<T> {

	/** Reads the groups of the remote server. */
	protected final IRemoteGroupSource groupSource;

	/** The remote server as groups record it, e.g. "ldap:corporate". */
	protected final String remoteServer;

	/** Constructor. */
	protected AuthenticationToolServiceStrategyBase(IRemoteGroupSource groupSource, String remoteServer) {
		this.groupSource = groupSource;
		this.remoteServer = remoteServer;
	}

	/** Performs the operation for the request and returns its result. */
	public abstract T process(HttpQuery query, ServerOptionIndex optionIndex,
			UserGroupIndex groupIndex, UserIndex userIndex,
			AnalysisProgressIndexBase progressIndex, ServicePermissions permissions, IMessageBroker messageBroker)
			throws AuthenticationToolServiceException, StorageException, ServiceException;

	/**
	 * Makes the members of the remote group the members of the group of the same name here: members
	 * without an account get one, and the group is stored as synchronized with the remote server.
	 */
	protected static void applyRemoteGroup(RemoteGroup remoteGroup, UserGroup existingGroup, String remoteServer,
			UserGroupIndex groupIndex, UserIndex userIndex,
			IMessageBroker messageBroker) throws StorageException {
		// The new group starts empty and gets the remote server set, which marks it as
		// synchronized; the remote members are then added one by one.
		UserGroup newGroup = new UserGroup(remoteGroup.name, Collections.emptySet());
		newGroup.setRemoteServer(remoteServer);
		for (User member : remoteGroup.members) {
			// Only users unknown to the index are stored, so an existing account here is never
			// rewritten from the remote copy.
			if (userIndex.getValue(member.getUsername()) == null) {
				userIndex.setUser(member, messageBroker);
			}
			newGroup.addUser(member);
		}
		// With no local group yet, an empty group of the same name serves as the old state, so the
		// membership update compares against no members at all.
		if (existingGroup == null) {
			existingGroup = new UserGroup(remoteGroup.name, Collections.emptySet());
		}
		// The new group replaces the stored entry first; updateGroupMembership then gets both the
		// old and the new group.
		groupIndex.setGroup(newGroup);
		UserGroupUtils.updateGroupMembership(existingGroup, newGroup, userIndex, messageBroker);
	}
}
