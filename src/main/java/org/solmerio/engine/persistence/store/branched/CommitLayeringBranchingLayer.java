package org.solmerio.engine.persistence.store.branched;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.hist.HistorizedStore;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/** A branching layer whose commits lie on top of each other: a view of a branch and time sees all below it. */
public class CommitLayeringBranchingLayer extends BranchCommitInfoBasedBranchingLayerBase {

	/** Constructor. */
	public CommitLayeringBranchingLayer(IStore rawStore) {
		super(rawStore);
	}

	/** {@inheritDoc} */
	@Override
	public IStore openStore(HistoryAccessOption option) {
		return new HistorizedStore(rawStore, option);
	}
}
