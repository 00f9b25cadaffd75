/*
 * Global index that maps each user name to the user agent last recorded for that user.
 * recordUserAgent keeps the map current, and getUserAgentFrequency counts how many users share
 * each stored agent.
 */
package org.solmerio.engine.service.index;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;

/** The user agent that each user called the server with last, keyed by user name. */
public class UserAgentsIndex extends ValueIndexBase<String> implements IGlobalIndex {

	/** Constructor. */
	public UserAgentsIndex() {
		super(String.class);
	}

	/** Records the user agent of the user, if given and changed. */
	public void recordUserAgent(String userName, String userAgent) throws StorageException {
		// A null agent leaves the stored agent untouched. An unchanged agent skips the write, so
		// repeated calls with the same agent cost only a read.
		if (userAgent != null && !userAgent.equals(getValue(userName))) {
			setValue(userName, userAgent);
		}
	}

	/** Returns for each user agent the number of users who called with it last. */
	public CounterSet<String> getUserAgentFrequency() throws StorageException {
		CounterSet<String> frequency = new CounterSet<>();
		PairList<String, String> entries = getAllEntries();
		for (int i = 0; i < entries.size(); i++) {
			// Each user counts once, for the agent stored last: users with agents A, A and B give
			// A a count of 2 and B a count of 1.
			frequency.inc(entries.getSecond(i));
		}
		return frequency;
	}
}
