/*
 * Stores users in a global change-tracking index keyed by user name. Writes made through setUser
 * also publish a cache invalidation.
 */
package org.solmerio.engine.service.user;

import java.util.regex.Pattern;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;

/** The users, by user name. */
public class UserIndex extends ChangeTrackingValueIndexBase<User> implements IGlobalIndex {

	/** Matches user names with a character that may not be in one (white space, slashes, colons, ...). */
	public static final Pattern USERNAME_FORBIDDEN_CHARACTERS_REGEX = Pattern.compile(".*[\\s/\\\\:?#%&*\"<>|].*");

	/** Constructor. */
	public UserIndex() {
		super(User.class);
	}

	/** Stores the user under the user name and drops the caches that depend on users. */
	public void setUser(User user, IMessageBroker messageBroker) throws StorageException {
		setValue(user.getUsername(), user);
		// The invalidation is published only after the write has returned.
		messageBroker.publish(IndexLayer.CACHE_INVALIDATION_TOPIC);
	}

	/** Returns the number of users that may log in; users cannot be disabled here, so all of them. */
	public int getEnabledUserCount() throws StorageException {
		// Keys are counted, so each stored user counts once.
		return getAllKeys().size();
	}
}
