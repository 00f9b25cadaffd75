/*
 * Turns repository log data into what services return. augmentWithHistoryInformation attaches to
 * each file entry the value of the history index for its path. applyDataPrivacyFilterToLog cuts
 * log entries down to those the requesting user may see. Neither method modifies the list it is
 * given.
 */
package org.solmerio.engine.service.repository;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileHistoryEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;

/** Helpers for the repository log and the files of its commits. */
public class RepositoryLogFileUtils {

	/** Returns the entries, each with the history entry of its file from the index. */
	public static List<RepositoryLogFileHistoryEntry> augmentWithHistoryInformation(
			List<RepositoryLogFileEntry> entries, ElementHistoryIndex historyIndex) throws StorageException {
		// One index read is made per entry, keyed by the file's uniform path, and the result keeps
		// the input's order and length.
		List<RepositoryLogFileHistoryEntry> result = new ArrayList<>();
		for (RepositoryLogFileEntry entry : entries) {
			result.add(new RepositoryLogFileHistoryEntry(entry.getCommit(), entry.getUniformPath(),
					entry.getChangeType(), historyIndex.getValue(entry.getUniformPath())));
		}
		return result;
	}

	/**
	 * Returns the entries the user may see: all for a user with access to the administrative services, else the own
	 * entries (by user name or alias) and those of authors who are no users of this server.
	 */
	public static <T extends RepositoryLogEntry> List<T> applyDataPrivacyFilterToLog(List<T> logEntries,
			SchemaAwareStorageSystem storageSystem, ServicePermissions permissions, User user,
			UserAliasLookup userAliasLookup) {
		// Users with this permission get back the very list passed in, not a copy.
		if (permissions.hasGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)) {
			return logEntries;
		}
		List<T> result = new ArrayList<>();
		for (T entry : logEntries) {
			// The author string is resolved through the alias lookup, so an alias of a known user
			// counts as that user.
			User author = userAliasLookup.resolveAliasToUser(entry.getAuthor());
			// An author that resolves to no user is kept, and otherwise only entries whose
			// resolved user name equals the requester's pass. For example, with authors A, B and
			// an unknown alias X, requester A keeps the entries of A and X and loses those of B.
			if (author == null || author.getUsername().equals(user.getUsername())) {
				result.add(entry);
			}
		}
		return result;
	}
}
