/*
 * Keeps the user side of group membership, each user's set of group ids, consistent with the group
 * side. The group-driven methods walk the affected user names and send every change through
 * changeGroupIds. That method loads the user, edits a copy of its group id set and writes the user
 * back. Cache invalidation is published once, after all writes. addUserToGroups runs the other
 * way: it stores the changed groups and leaves storing the user to the caller.
 */
package org.solmerio.engine.service.user;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;

/**
 * Keeps the two sides of group membership in step: the members of a group and the group names of
 * each user.
 */
public class UserGroupUtils {

	/** Drops the caches that depend on users and groups, e.g. of permissions. */
	public static void invalidateCaches(IMessageBroker messageBroker) {
		messageBroker.publish(IndexLayer.CACHE_INVALIDATION_TOPIC);
	}

	/** Removes the group from the group names of all its members. */
	public static void removeAllUsersFromGroup(UserGroup group, UserIndex userIndex, IMessageBroker messageBroker)
			throws StorageException {
		for (String userName : group.getUserNames()) {
			// Users missing from the index are skipped inside changeGroupIds.
			changeGroupIds(userName, userIndex, groupIds -> groupIds.remove(group.getName()));
		}
		// A single invalidation is published after all users are written.
		invalidateCaches(messageBroker);
	}

	/** Updates the group names of the members of a group that changed (and maybe got a new name). */
	public static void updateGroupMembership(UserGroup existingGroup, UserGroup newGroup, UserIndex userIndex,
			IMessageBroker messageBroker) throws StorageException {
		// Old and new members are taken together, so removed members lose the old name and
		// remaining or added members get the new one. Example: old group G with {a, b}, new group
		// H with {b, c}: a loses G, b loses G and gains H, and c gains H.
		Set<String> userNames = new HashSet<>(existingGroup.getUserNames());
		userNames.addAll(newGroup.getUserNames());
		for (String userName : userNames) {
			boolean member = newGroup.getUserNames().contains(userName);
			changeGroupIds(userName, userIndex, groupIds -> {
				// Removing before adding means an unchanged name ends up present and a renamed
				// group swaps the name.
				groupIds.remove(existingGroup.getName());
				if (member) {
					groupIds.add(newGroup.getName());
				}
			});
		}
		invalidateCaches(messageBroker);
	}

	/** Adds the group to the group names of the users. */
	public static void addToGroup(UserGroup group, Set<String> userNames, UserIndex userIndex,
			IMessageBroker messageBroker) throws StorageException {
		for (String userName : userNames) {
			changeGroupIds(userName, userIndex, groupIds -> groupIds.add(group.getName()));
		}
		invalidateCaches(messageBroker);
	}

	/** Adds the user to the existing ones of the groups, on both sides; the caller stores the user. */
	public static void addUserToGroups(User user, Set<String> groupNames, UserGroupIndex groupIndex)
			throws StorageException {
		// The method works on a copy of the user's group ids, and only groups that exist are
		// updated on both sides. Unknown names are skipped.
		Set<String> groupIds = new HashSet<>(user.getGroupIds());
		for (String groupName : groupNames) {
			UserGroup group = groupIndex.getValue(groupName);
			if (group != null) {
				group.addUser(user);
				groupIndex.setGroup(group);
				groupIds.add(groupName);
			}
		}
		// The user object is changed but not stored, and no cache invalidation is published here.
		user.setGroupIds(groupIds);
	}

	/** Changes the group names of the user, if the user exists. */
	private static void changeGroupIds(String userName, UserIndex userIndex, Consumer<Set<String>> change)
			throws StorageException {
		User user = userIndex.getValue(userName);
		if (user != null) {
			// The set is copied, so the change never edits the set that the user returned.
			Set<String> groupIds = new HashSet<>(user.getGroupIds());
			change.accept(groupIds);
			user.setGroupIds(groupIds);
			// The user is written with setValue, not setUser, so the caller publishes the
			// invalidation once after the loop.
			userIndex.setValue(userName, user);
		}
	}
}
