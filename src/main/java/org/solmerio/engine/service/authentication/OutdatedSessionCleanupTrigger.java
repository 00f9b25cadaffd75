/*
 * Runs as a maintenance trigger that deletes session tokens from the global session index. A token
 * is deleted if its expiry is more than one day in the past or it has no expiry. All token/expiry
 * pairs are read once, and the matching tokens are removed in one batch call.
 */
package org.solmerio.engine.service.authentication;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateUtils;

/** Trigger for removing outdated tokens from the session index. */
public class OutdatedSessionCleanupTrigger extends MaintenanceTriggerBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		// sessions expired for more than a day are removed
		long deleteTimestamp = DateUtils.getNow().getTime()
				- DateUtils.daysToMilliseconds(1);

		SessionIndex sessionIndex = indexLayer
				.openGlobalIndex(SessionIndex.class);

		PairList<String, Long> allEntries = sessionIndex.getAllEntries();

		List<String> tokensToDelete = new ArrayList<>();

		for (int i = 0; i < allEntries.size(); i++) {
			Long expires = allEntries.getSecond(i);
			// The cutoff is now minus 86,400,000 ms. A token that expired 25 hours ago is deleted,
			// and one that expired 23 hours ago is kept.
			if (expires == null || expires < deleteTimestamp) {
				tokensToDelete.add(allEntries.getFirst(i));
			}
		}

		if (!allEntries.isEmpty()) {
			sessionIndex.removeValues(tokensToDelete);
		}
	}

}
