/*
 * Builds a map from user names and aliases to users once, from all entries of the user index, and
 * answers every lookup from that snapshot. Users changed after creation are not seen. Depending on
 * the method, a lookup returns the stored user, a sanitized form of it, a placeholder user or a
 * full name.
 */
package org.solmerio.engine.service.user;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.PairList;

/** Finds the users behind user names and aliases (e.g. authors in version control), as of its creation. */
public class UserAliasLookup {

	/** The users by user name and by alias. */
	private final Map<String, User> usersByNameOrAlias = new HashMap<>();

	/** Constructor. */
	private UserAliasLookup(PairList<String, User> users) {
		for (int i = 0; i < users.size(); i++) {
			for (String alias : users.getSecond(i).getAliases()) {
				usersByNameOrAlias.put(alias, users.getSecond(i));
			}
		}
		// User names are put after all aliases, so if an alias equals another user's name, the
		// name wins. If two users share an alias, the later user in the list wins.
		for (int i = 0; i < users.size(); i++) {
			usersByNameOrAlias.put(users.getFirst(i), users.getSecond(i));
		}
	}

	/** Creates a lookup over the users of the storage system. */
	public static UserAliasLookup createInstance(SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		// The lookup is created through this factory, which reads every user once.
		return new UserAliasLookup(globalStorageSystem.openGlobalIndex(UserIndex.class, null).getAllEntries());
	}

	/**
	 * Returns the user with the user name or alias, sanitized (see {@link UserUtils#sanitizeUser(User)}); a name that
	 * belongs to no user gives a user of that name without further details. Null stays null.
	 */
	public User resolveUserAndSanitize(String userNameOrAlias) {
		if (userNameOrAlias == null) {
			return null;
		}
		User user = usersByNameOrAlias.get(userNameOrAlias);
		if (user == null) {
			// An unknown name still yields a User that carries only that name, so a non-null input
			// never gives null.
			return new User(userNameOrAlias, null, null, null, null);
		}
		// sanitizeUser changes the mapped object itself, so the user held in the map is sanitized
		// from the first call on.
		return UserUtils.sanitizeUser(user);
	}

	/** Returns the user with the user name or alias, or null. */
	public User resolveAliasToUser(String userNameOrAlias) {
		return usersByNameOrAlias.get(userNameOrAlias);
	}

	/** Returns the full name of the user with the user name or alias; a name of no user is returned as it is. */
	public String resolveAliasToFullName(String userNameOrAlias) {
		User user = resolveAliasToUser(userNameOrAlias);
		// The method falls back to the given string when there is no user or no full name, so it
		// returns null only for null input.
		if (user == null || user.getFullName() == null) {
			return userNameOrAlias;
		}
		return user.getFullName();
	}
}
