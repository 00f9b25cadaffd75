/*
 * Records one blacklisting of a finding: the finding id, tolerated or false positive, the
 * rationale, the user and the time in milliseconds. Instances read from older data may have no
 * type. ensureBlacklistTypeSet turns such an entry into a tolerated one, and cloneWithNewFindingId
 * carries the same decision over to another finding id.
 */
package org.solmerio.engine.service.shared.data;

import java.io.Serializable;

/** Why and by whom a finding was blacklisted (tolerated or marked as false positive). */
public class FindingBlacklistInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The id of the blacklisted finding. */
	private String findingId;

	/** The kind of blacklisting; null in old requests, which meant tolerated. */
	private EFindingBlacklistType type;

	/** The reason given. */
	private String rationale;

	/** The user who blacklisted the finding. */
	private String userName;

	/** When the finding was blacklisted, in milliseconds. */
	private long timestamp;

	/** Constructor for JSON. */
	protected FindingBlacklistInfo() {
		// set through fields
	}

	/** Constructor. */
	public FindingBlacklistInfo(String findingId, EFindingBlacklistType type, String rationale, String userName,
			long timestamp) {
		this.findingId = findingId;
		this.type = type;
		this.rationale = rationale;
		this.userName = userName;
		this.timestamp = timestamp;
	}

	/** Returns the info, with the type set to tolerated if it has none; null stays null. */
	public static FindingBlacklistInfo ensureBlacklistTypeSet(FindingBlacklistInfo info) {
		// Returns the very same object when there is nothing to fill, so callers can pass every
		// info through without checking it first; only a missing type causes a copy.
		if (info == null || info.type != null) {
			return info;
		}
		// Builds a new object instead of setting the field, which leaves the given info unchanged.
		return new FindingBlacklistInfo(info.findingId, EFindingBlacklistType.TOLERATED, info.rationale,
				info.userName, info.timestamp);
	}

	/** Returns a copy for another finding. */
	public FindingBlacklistInfo cloneWithNewFindingId(String newFindingId) {
		// Every field except the id is carried over, so the copy keeps the original user,
		// rationale and time.
		return new FindingBlacklistInfo(newFindingId, type, rationale, userName, timestamp);
	}

	/** Returns the finding id. */
	public String getFindingId() {
		return findingId;
	}

	/** Returns the kind of blacklisting. */
	public EFindingBlacklistType getType() {
		return type;
	}

	/** Returns the rationale. */
	public String getRationale() {
		return rationale;
	}

	/** Returns the user. */
	public String getUserName() {
		return userName;
	}

	/** Returns when the finding was blacklisted. */
	public long getTimestamp() {
		return timestamp;
	}
}
