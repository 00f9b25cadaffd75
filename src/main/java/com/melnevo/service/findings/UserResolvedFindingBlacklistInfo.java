/*
 * Wraps a finding blacklist entry together with the user behind its user name, resolved once when
 * constructed. The constructor passes the entry's fields to the superclass, then asks the alias
 * lookup for a sanitized user, which the getter returns unchanged afterwards.
 */
package com.melnevo.service.findings;

import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;

/** A {@link FindingBlacklistInfo} with the user who blacklisted the finding resolved. */
public class UserResolvedFindingBlacklistInfo extends FindingBlacklistInfo {

	private static final long serialVersionUID = 1L;

	/** The resolved user. */
	private final User resolvedUser;

	/** Constructor. */
	public UserResolvedFindingBlacklistInfo(FindingBlacklistInfo info, UserAliasLookup userAliasLookup) {
		// The superclass gets id, type, rationale, user name and timestamp field by field, so this
		// object holds no reference to the given entry itself.
		super(info.getFindingId(), info.getType(), info.getRationale(), info.getUserName(), info.getTimestamp());
		resolvedUser = userAliasLookup.resolveUserAndSanitize(info.getUserName());
	}

	/** Returns the resolved user. */
	public User getResolvedUser() {
		return resolvedUser;
	}
}
