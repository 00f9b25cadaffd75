/*
 * A value index from finding id to FindingBlacklistInfo. The retriever writes it through a history
 * access option for each commit, so every branch and time reads its own blacklist state.
 */
package com.melnevo.index.blacklisting;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;

/** The blacklisted findings of a project by finding id, historized by branch and commit. */
public class FindingBlacklistIndex extends ValueIndexBase<FindingBlacklistInfo> implements IProjectIndex {

	/** Constructor. */
	public FindingBlacklistIndex() {
		super(FindingBlacklistInfo.class);
	}
}
