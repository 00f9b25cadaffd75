/*
 * Turns repository log entries into entries that carry the author as a resolved, sanitized user.
 */
package org.solmerio.engine.service.user;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.service.shared.data.UserResolvedRepositoryLogEntry;

/** Resolves the authors that data of the repository names to the users of the server. */
public class UserResolveUtils {

	/** Returns the entries with their authors resolved, in the same order. */
	public static List<UserResolvedRepositoryLogEntry> resolveRepositoryLogEntryUsers(
			List<? extends RepositoryLogEntry> entries, UserAliasLookup userAliasLookup) {
		List<UserResolvedRepositoryLogEntry> result = new ArrayList<>();
		for (RepositoryLogEntry entry : entries) {
			// Each author goes through resolveUserAndSanitize, so an unknown author gets a
			// name-only user and a null author gets a null user.
			result.add(new UserResolvedRepositoryLogEntry(entry,
					userAliasLookup.resolveUserAndSanitize(entry.getAuthor())));
		}
		return result;
	}
}
