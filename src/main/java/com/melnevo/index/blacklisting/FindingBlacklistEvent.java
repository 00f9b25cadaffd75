/*
 * One blacklist change. The private constructor is reached only through the two factories, which
 * fix the added flag. The retriever reads the finding id, the flag, the info and the user name.
 */
package com.melnevo.index.blacklisting;

import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;

/** One change of a blacklist: a finding added (with its info) or removed, by whom, in which file. */
public class FindingBlacklistEvent {

	/** The finding id. */
	private String findingId;

	/** Whether the finding is added (else removed). */
	private boolean added;

	/** The info: the new one of an addition, the removed one of a removal. */
	private FindingBlacklistInfo info;

	/** The user. */
	private String userName;

	/** The uniform path of the finding. */
	private String uniformPath;

	/** Constructor for JSON. */
	protected FindingBlacklistEvent() {
		// set through fields
	}

	/** Constructor. */
	private FindingBlacklistEvent(String findingId, boolean added, FindingBlacklistInfo info, String userName,
			String uniformPath) {
		this.findingId = findingId;
		this.added = added;
		this.info = info;
		this.userName = userName;
		this.uniformPath = uniformPath;
	}

	/** Creates the event of an addition. */
	public static FindingBlacklistEvent createAddedEvent(String findingId, FindingBlacklistInfo info, String userName,
			String uniformPath) {
		// For an addition the info is the new entry. The retriever later stores a copy of it with
		// this event's user and the commit's timestamp.
		return new FindingBlacklistEvent(findingId, true, info, userName, uniformPath);
	}

	/** Creates the event of a removal. */
	public static FindingBlacklistEvent createRemovedEvent(String findingId, String userName, String uniformPath,
			FindingBlacklistInfo removedInfo) {
		// The parameter order differs from createAddedEvent: the removed info comes last here.
		return new FindingBlacklistEvent(findingId, false, removedInfo, userName, uniformPath);
	}

	/** Returns the finding id. */
	public String getFindingId() {
		return findingId;
	}

	/** Returns whether the finding is added. */
	public boolean isAdded() {
		// false means the event removes the finding.
		return added;
	}

	/** Returns the info. */
	public FindingBlacklistInfo getInfo() {
		return info;
	}

	/** Returns the user. */
	public String getUserName() {
		return userName;
	}

	/** Returns the uniform path of the finding. */
	public String getUniformPath() {
		return uniformPath;
	}
}
