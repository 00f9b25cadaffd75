/*
 * Exposes finding churn counts at project scope. The query handling is inherited from the
 * commit-association query base class, and this class only supplies the count index that the base
 * class reads from.
 */
package com.melnevo.service.findings;

import com.melnevo.index.tracking.FindingChurnCount;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;
import com.melnevo.service.commits.CommitAssociationIndexQueryServiceBase;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;

/**
 * Provides the finding churn count
 */
@ASolmeRioService(id = "finding-churn-count/",
			scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "This service provides access to the finding churn count.")
public class FindingChurnCountService extends CommitAssociationIndexQueryServiceBase<FindingChurnCount> {

	@Override
	protected FindingChurnCountIndex getIndex() throws StorageException {
		// The index is opened with a null history option, the same way the other churn services in
		// this package open their churn indexes.
		return openProjectIndex(FindingChurnCountIndex.class, null);
	}

}
