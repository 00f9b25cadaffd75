/*
 * Stores user groups in a global change-tracking index keyed by group name. setGroup writes each
 * group under the name it has at that moment, and the lookups by user or by names read back from
 * that same store.
 */
package org.solmerio.engine.service.user;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.lib.commons.collections.PairList;

/** The user groups, by group name. */
public class UserGroupIndex extends ChangeTrackingValueIndexBase<UserGroup> implements IGlobalIndex {

	/** The name of the group of administrators, which the first start creates. */
	public static final String ADMINISTRATORS_GROUP = "Administrators";

	/** Constructor. */
	public UserGroupIndex() {
		super(UserGroup.class);
	}

	/** Stores the group under its name. */
	public void setGroup(UserGroup group) throws StorageException {
		// The key is taken from the group, so storing a group with a changed name adds a new key
		// and leaves the old one in place.
		setValue(group.getName(), group);
	}

	/** Removes the group. */
	public void removeGroup(String groupName) throws StorageException {
		removeValue(groupName);
	}

	/** Returns the groups the user is a member of. */
	public List<UserGroup> getGroupsForUser(User user) throws StorageException {
		List<UserGroup> groups = new ArrayList<>();
		PairList<String, UserGroup> entries = getAllEntries();
		for (int i = 0; i < entries.size(); i++) {
			// This is a full scan of all groups, matching the user name against each group's
			// member names. Its cost grows with the number of groups.
			if (entries.getSecond(i).getUserNames().contains(user.getUsername())) {
				groups.add(entries.getSecond(i));
			}
		}
		return groups;
	}

	/** Returns the groups of the names; unknown names are skipped if so requested, else give null. */
	public List<UserGroup> getValues(List<String> groupNames, boolean skipMissing) throws StorageException {
		List<UserGroup> groups = new ArrayList<>();
		for (String groupName : groupNames) {
			UserGroup group = getValue(groupName);
			// With skipMissing false, an unknown name adds null, so the result keeps one slot per
			// requested name, in order. Example: names a, x, b, where x is unknown, give [A, null,
			// B]; with skipMissing true they give [A, B].
			if (group != null || !skipMissing) {
				groups.add(group);
			}
		}
		return groups;
	}
}
