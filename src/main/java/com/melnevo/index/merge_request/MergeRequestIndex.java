package com.melnevo.index.merge_request;

import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** The merge requests of a project, by their identifier ("repository#number"). */
public class MergeRequestIndex extends IndexBase implements IProjectIndex {

	/** Removes the merge request. */
	public void removeMergeRequest(MergeRequestIdentifier identifier) throws StorageException {
		openStore("merge-requests").remove(StringUtils.stringToBytes(identifier.toString()));
	}
}
