/*
 * Defines what every test gap request offers: which methods it covers, the interval it looks at,
 * and which coverage sources count. The static factory picks the kind of request from the
 * parameters. It builds an issue request when an issue is named and a path request otherwise.
 * Callers then either fetch the data already assessed or fetch it unassessed and assess it with
 * their own assessor. The getters describe the request, for example in the response.
 */
package com.melnevo.index.testgap.query;

import java.util.List;

import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.TgaAssessor;
import com.melnevo.index.testgap.assessment.UnassessedTgaData;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceQueryOptions;

/** A test gap request: which methods, which interval and which coverage sources. */
public interface ITgaRequest {

	/**
	 * Creates the request described by the parameters: of the issue if one is named, with coverage up to the end of the
	 * interval, else of the path.
	 *
	 * @throws IllegalArgumentException
	 *             if the parameters do not fit together.
	 */
	static ITgaRequest createRequest(CoverageSourceParameterBase coverageParameters,
			TimeIntervalBasedServiceQueryOptions timeIntervalParameters, TgaRequestQueryOptions tgaRequestParameters,
			IssueTgaParameters issueTgaParameters, ISolmeRioServiceInfo serviceInfo) throws StorageException {
		// The id is already normalised here, so the "[no-issue]" marker also arrives as null and
		// leads to a path request.
		String issueId = issueTgaParameters.getIssueId();
		// Without an issue, the time interval and path options fully describe the request.
		if (issueId == null) {
			return TgaPathRequest.createRequest(coverageParameters, timeIntervalParameters, tgaRequestParameters,
					serviceInfo);
		}
		// For an issue, only the end of the interval is taken from the time parameters; the
		// baseline comes from the issue's first commit. The commit index is opened lazily, only if
		// the end has to be resolved. The mapping cache is preloaded with just this one issue, so
		// its commits are read once before the request is built.
		return TgaIssueRequest.createRequest(issueId, timeIntervalParameters.resolveEndCommit(
				() -> serviceInfo.getProjectStorageSystem().openProjectIndex(CommitDescriptorIndex.class, null)),
				coverageParameters, serviceInfo,
				TgaRequestUtils.createAndPreloadIssueMappingCache(serviceInfo, List.of(issueId)));
	}

	/** Reads the methods and coverage of the request and assesses each method. */
	AssessedTgaData fetchAndAssessData() throws StorageException;

	/** Creates the assessor of the request's methods. */
	TgaAssessor createAssessor();

	/** Reads the methods and coverage of the request, not yet assessed. */
	UnassessedTgaData fetchUnassessedData() throws StorageException;

	/** Returns whether only the execution of methods is of interest. */
	boolean isExecutionOnly();

	/** Returns the commit at which the indexes are read (the end of the interval). */
	CommitDescriptor getIndexAccessCommit();

	/** Returns the uniform path prefix of the analysed methods. */
	String getPathPrefix();

	/** Returns the coverage partitions of the project that are considered. */
	List<String> getPartitions();

	/** Returns the timestamp of the start of the interval. */
	long getBaselineTimestamp();

	/** Returns the projects whose coverage is also considered. */
	List<String> getCrossAnnotationProjects();
}
