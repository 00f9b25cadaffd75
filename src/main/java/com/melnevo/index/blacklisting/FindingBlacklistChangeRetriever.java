/*
 * A job trigger that reads the staged, unapplied blacklist commits of the job's project. It
 * replays each commit's events onto the FindingBlacklistIndex opened at that commit's branch and
 * timestamp, then marks the commit applied. Commits are handled one after another in the order the
 * staging index returns them.
 */
package com.melnevo.index.blacklisting;

import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.core.trigger.ProjectTriggerBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;

/**
 * Applies the staged blacklist commits of the job's project to its {@link FindingBlacklistIndex},
 * each at its branch and time.
 */
public class FindingBlacklistChangeRetriever extends ProjectTriggerBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		CommitResolvingStorageSystem storage = indexLayer.openProjectStorageSystem(job.getProject());
		FindingBlacklistStagingIndex staging = storage.openProjectIndex(FindingBlacklistStagingIndex.class, null);
		for (FindingBlacklistCommit commit : staging.getUnappliedCommits()) {
			// A new index view is opened for each commit, so its writes land at that commit's
			// timestamp on its branch.
			FindingBlacklistIndex blacklist = storage.openProjectIndex(FindingBlacklistIndex.class, HistoryAccessOption
					.readHeadWriteTimestamp(commit.getCommit().getBranchName(), commit.getCommit().getTimestamp()));
			for (FindingBlacklistEvent event : commit.getEvents()) {
				if (event.isAdded()) {
					// The stored info is rebuilt: type and rationale come from the event's info,
					// while the user comes from the event and the time always comes from the
					// commit.
					FindingBlacklistInfo info = FindingBlacklistInfo.ensureBlacklistTypeSet(event.getInfo());
					blacklist.setValue(event.getFindingId(), new FindingBlacklistInfo(event.getFindingId(),
							info.getType(), info.getRationale(), event.getUserName(), commit.getCommit().getTimestamp()));
				} else {
					// A removal uses only the finding id; the info carried by the event is not
					// read here.
					blacklist.removeValue(event.getFindingId());
				}
			}
			// The commit is marked only after all its events are written. If a write throws, the
			// commit stays unapplied and the next run replays it from its first event.
			staging.markApplied(commit);
			getLogger().info("Applied " + commit.getEvents().size() + " blacklist changes at " + commit.getCommit());
		}
	}
}
