/*
 * Synchronizes the local groups linked to one remote server, either a single named group or every
 * linked group with progress reports. Each group is read again from the remote source. A group
 * still present there is rebuilt through applyRemoteGroup; a vanished one is emptied and stored
 * without its link. The result is a String for one group and a List of names for all groups, hence
 * Object.
 */
package com.melnevo.core.authenticate.base;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.run.progress.AnalysisProgressIndexBase;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserGroupUtils;
import org.solmerio.engine.service.user.UserIndex;

/**
 * Brings the groups that are synchronized with the remote server in step with it: all of them, or
 * the one named by the parameter "group". A group that the server no longer has loses its members
 * and its link to the server, but stays, so that its roles are kept.
 */
public class GroupSynchronizeStrategy extends AuthenticationToolServiceStrategyBase<Object> {

	/** Constructor. */
	public GroupSynchronizeStrategy(IRemoteGroupSource groupSource, String remoteServer) {
		super(groupSource, remoteServer);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Returns the name of the group if one was named, else the names of the synchronized groups.
	 */
	@Override
	public Object process(HttpQuery query, ServerOptionIndex optionIndex, UserGroupIndex groupIndex,
			UserIndex userIndex, AnalysisProgressIndexBase progressIndex, ServicePermissions permissions,
			IMessageBroker messageBroker) throws AuthenticationToolServiceException, StorageException, ServiceException {
		// The parameter is optional here; without it, every linked group is synchronized.
		String groupName = query.getStringParameter("group");
		if (groupName != null) {
			UserGroup group = groupIndex.getValue(groupName);
			// A missing group, or one linked to another server or to none, is refused; calling
			// equals on remoteServer also handles a null link.
			if (group == null || !remoteServer.equals(group.getRemoteServer())) {
				throw new BadRequestException("The group " + groupName + " is not synchronized with "
						+ remoteServer + ".");
			}
			synchronize(group, groupIndex, userIndex, messageBroker);
			return groupName;
		}

		// The linked groups are collected first, so the total for the progress messages is known
		// before any group is processed.
		List<UserGroup> groups = new ArrayList<>();
		for (UserGroup group : groupIndex.getAllEntries().extractSecondList()) {
			if (remoteServer.equals(group.getRemoteServer())) {
				groups.add(group);
			}
		}
		String jobName = "synchronize-groups " + remoteServer;
		List<String> groupNames = new ArrayList<>();
		for (UserGroup group : groups) {
			// The count starts at 1 from the names done so far; for example, the third of five
			// groups shows "Synchronizing group 3 of 5: " followed by its name.
			progressIndex.updateProgress(jobName, "Synchronizing group " + (groupNames.size() + 1) + " of "
					+ groups.size() + ": " + group.getName());
			synchronize(group, groupIndex, userIndex, messageBroker);
			groupNames.add(group.getName());
		}
		// Reached only when every group succeeded; an exception above leaves the last progress
		// message in place and the earlier groups already updated.
		progressIndex.updateProgress(jobName, null);
		return groupNames;
	}

	/** Synchronizes one group with the remote server. */
	private void synchronize(UserGroup group, UserGroupIndex groupIndex, UserIndex userIndex,
			IMessageBroker messageBroker) throws AuthenticationToolServiceException, StorageException {
		// A remote error propagates as AuthenticationToolServiceException and stops a full run at
		// this group.
		RemoteGroup remoteGroup = groupSource.getGroup(group.getName());
		if (remoteGroup != null) {
			applyRemoteGroup(remoteGroup, group, remoteServer, groupIndex, userIndex, messageBroker);
			return;
		}
		// Members are removed first, then the group is stored again under its name with no remote
		// server, which drops its link.
		UserGroupUtils.removeAllUsersFromGroup(group, userIndex, messageBroker);
		UserGroup emptiedGroup = new UserGroup(group.getName(), null);
		groupIndex.setGroup(emptiedGroup);
	}
}
