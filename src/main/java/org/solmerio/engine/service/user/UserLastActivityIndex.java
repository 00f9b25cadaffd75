/*
 * Keeps, for each user name, the time in milliseconds of that user's last recorded activity in a
 * global change-tracking index.
 */
package org.solmerio.engine.service.user;

import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.store.StorageException;

/** When each user last called the server (milliseconds since the epoch), by user name. */
public class UserLastActivityIndex extends ChangeTrackingValueIndexBase<Long> implements IGlobalIndex {

	/** Constructor. */
	public UserLastActivityIndex() {
		super(Long.class);
	}

	/** Records that the user is active now. */
	public void recordActivity(String username) throws StorageException {
		// Each call overwrites the previous time with the current server clock.
		setValue(username, System.currentTimeMillis());
	}
}
