/*
 * Strips what must not leave the server from a user, and deletes a user together with the group
 * memberships, sessions and access key tied to it.
 */
package org.solmerio.engine.service.user;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AccessKeyIndex;
import org.solmerio.engine.service.authentication.AuthenticationManager;
import org.solmerio.engine.service.authentication.SessionIndex;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;

/** Utility methods for users. */
public class UserUtils {

	/**
	 * Removes what must not leave the server from the user and returns it: of the authenticator
	 * only its name stays, not e.g. a password hash. Null stays null.
	 */
	public static User sanitizeUser(User user) {
		if (user != null) {
			// The authenticator is replaced in place by its name, so the object passed in changes
			// too.
			user.setAuthenticator(AuthenticationManager.getAuthenticatorName(user.getAuthenticator()));
		}
		return user;
	}

	/** Deletes the user, its group memberships, sessions and access key. */
	public static void deleteUser(User user, UserIndex userIndex, UserGroupIndex groupIndex, SessionIndex sessionIndex,
			AccessKeyIndex accessKeyIndex, IMessageBroker messageBroker) throws StorageException {
		// Memberships are removed on the group side first; the user's own group ids go with the
		// deleted user record.
		for (UserGroup group : groupIndex.getGroupsForUser(user)) {
			group.removeUser(user);
			groupIndex.setGroup(group);
		}
		userIndex.removeValue(user.getUsername());
		sessionIndex.removeSessionsOfUser(user.getUsername());
		accessKeyIndex.removeValue(user.getUsername());
		// removeValue publishes nothing, so one invalidation covers all the removals.
		UserGroupUtils.invalidateCaches(messageBroker);
	}
}
