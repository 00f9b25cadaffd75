/*
 * Handles an import request: it reads the required group parameter and refuses groups already
 * linked to another remote server. It then fetches the group from the remote source and applies it
 * through applyRemoteGroup. The result lists the member user names in the remote order.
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
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;

/**
 * Imports the group named by the parameter "group" from the remote server, with its members, and
 * returns the names of the members.
 */
public class GroupImportStrategy extends AuthenticationToolServiceStrategyBase<List<String>> {

	/** Constructor. */
	public GroupImportStrategy(IRemoteGroupSource groupSource, String remoteServer) {
		super(groupSource, remoteServer);
	}

	/** {@inheritDoc} */
	@Override
	public List<String> process(HttpQuery query, ServerOptionIndex optionIndex, UserGroupIndex groupIndex,
			UserIndex userIndex, AnalysisProgressIndexBase progressIndex, ServicePermissions permissions,
			IMessageBroker messageBroker) throws AuthenticationToolServiceException, StorageException, ServiceException {
		// The group name is checked before any index or remote lookup takes place.
		query.requireParameter("group");
		String groupName = query.getStringParameter("group");
		UserGroup existingGroup = groupIndex.getValue(groupName);
		// A purely local group, with no remote server, or one already linked to this server may be
		// imported. For example, a group linked to "ldap:other" is refused on "ldap:corporate".
		if (existingGroup != null && existingGroup.getRemoteServer() != null
				&& !existingGroup.getRemoteServer().equals(remoteServer)) {
			throw new BadRequestException("The group " + groupName + " is already synchronized with "
					+ existingGroup.getRemoteServer() + ".");
		}
		// The remote lookup comes after the local check, so refused requests never reach the
		// remote server; a null answer means the remote side has no such group.
		RemoteGroup remoteGroup = groupSource.getGroup(groupName);
		if (remoteGroup == null) {
			throw new BadRequestException("The group " + groupName + " does not exist on " + remoteServer + ".");
		}
		applyRemoteGroup(remoteGroup, existingGroup, remoteServer, groupIndex, userIndex, messageBroker);
		// Names are taken from the remote members, including those who already had accounts here.
		List<String> userNames = new ArrayList<>();
		for (User member : remoteGroup.members) {
			userNames.add(member.getUsername());
		}
		return userNames;
	}
}
