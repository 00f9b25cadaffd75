/*
 * Stores one progress message per job name in the store named "progress", with both the job name
 * and the message turned into bytes by StringUtils.
 */
package org.solmerio.engine.index.run.progress;

import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** The progress of the long-running jobs of one project, or of the maintenance work. */
public abstract class AnalysisProgressIndexBase extends IndexBase {

	/** Records the progress message of the named job; null removes it once the job is done. */
	public void updateProgress(String jobName, String message) throws StorageException {
		// A null message deletes the entry instead of storing it, so a finished job leaves no key
		// behind.
		if (message == null) {
			openStore("progress").remove(StringUtils.stringToBytes(jobName));
		} else {
			openStore("progress").put(StringUtils.stringToBytes(jobName), StringUtils.stringToBytes(message));
		}
	}
}
