/*
 * Builds the path test gap request. It selects the methods under a uniform path, or under the code
 * paths an architecture element maps to, as they are at the end commit. It sets execution-only and
 * churn mode from the query options. The factory without an end commit lets the base class resolve
 * it from the interval parameters, then rejects an execution-only request that spans time.
 */
package com.melnevo.index.testgap.query;

import java.util.List;

import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;

import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceQueryOptions;
import org.solmerio.lib.commons.collections.PairList;

/** A test gap request for the methods below a uniform path, or of the code that an architecture element maps. */
public class TgaPathRequest extends TgaRequestBase {

	/** The message of a request for execution over a time span. */
	private static final String EXECUTION_TIMESPAN_MESSAGE = "Attempt to use timespan to retrieve execution treemap of a single test run. Baseline timestamp and end timestamp have to be equal.";

	/** The uniform path prefix. */
	private final String pathPrefix;

	/** Constructor. */
	private TgaPathRequest(CommitDescriptor endCommit, CoverageSourceParameterBase coverageParameters,
			TimeIntervalBasedServiceQueryOptions timeIntervalParameters, TgaRequestQueryOptions tgaRequestParameters,
			ISolmeRioServiceInfo serviceInfo) throws StorageException {
		// The end commit may be null here. The base constructor then resolves it from the interval
		// parameters, so this class can read endCommit once super returns.
		super(endCommit, coverageParameters, timeIntervalParameters, tgaRequestParameters.isExecutionOnly(),
				tgaRequestParameters.isChurn(), serviceInfo);
		// The path comes straight from the query options and is empty for the whole project.
		this.pathPrefix = tgaRequestParameters.getUniformPath();
	}

	/**
	 * Creates the request for the project of the service info.
	 *
	 * @throws IllegalArgumentException
	 *             if only execution is requested over a time span.
	 */
	public static TgaPathRequest createRequest(CoverageSourceParameterBase coverageParameters,
			TimeIntervalBasedServiceQueryOptions timeIntervalParameters, TgaRequestQueryOptions tgaRequestParameters,
			ISolmeRioServiceInfo serviceInfo) throws StorageException {
		// The check below can only run after construction, because the end commit is resolved by
		// the base constructor.
		TgaPathRequest request = new TgaPathRequest(null, coverageParameters, timeIntervalParameters,
				tgaRequestParameters, serviceInfo);
		// Execution-only compares one moment only: baseline and end timestamps must match. A
		// baseline of 500 with an end of 500 passes, while a baseline of 400 with an end of 500
		// throws.
		if (request.executionOnly && request.baselineTimestamp != request.endCommit.getTimestamp()) {
			throw new IllegalArgumentException(EXECUTION_TIMESPAN_MESSAGE);
		}
		return request;
	}

	/** Creates the request for the interval from the baseline of the parameters to the given commit. */
	public static TgaPathRequest createRequest(CommitDescriptor endCommit,
			CoverageSourceParameterBase coverageParameters, TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
			TgaRequestQueryOptions tgaRequestParameters, ISolmeRioServiceInfo serviceInfo) throws StorageException {
		// No timespan check is made here. The end commit given is used as is.
		return new TgaPathRequest(endCommit, coverageParameters, timeIntervalParameters, tgaRequestParameters,
				serviceInfo);
	}

	/** {@inheritDoc} */
	@Override
	protected PairList<String, List<MethodInfo>> fetchMethods(MethodInfoIndex endIndex) throws StorageException {
		// A plain path is matched by prefix first, then narrowed so that a prefix like "src/a"
		// does not take in "src/ab/C.java".
		if (!isArchitecturePathRequest()) {
			return endIndex.getMethodsStartingWith(pathPrefix).filter((path, methods) -> isBelow(path, pathPrefix));
		}
		// The architecture mapping is read at the end commit's branch and time, so the element
		// maps to the code paths valid at that point.
		String[] codePaths = storage.openProjectIndex(MetricsToArchitectureMetricsMappingIndex.class,
				HistoryAccessOption.readTimestamp(endCommit.getBranchName(), endCommit.getTimestamp()))
				.getValue(pathPrefix);
		PairList<String, List<MethodInfo>> result = new PairList<>();
		// An element without a mapping gives no code paths, so the result stays empty.
		for (String codePath : codePaths == null ? new String[0] : codePaths) {
			// Each code path goes through the same folder filter as a plain prefix. Results are
			// appended in the order the mapping lists them.
			endIndex.getMethodsStartingWith(codePath).filter((path, methods) -> isBelow(path, codePath))
					.forEach(result::add);
		}
		return result;
	}

	/** Returns whether the path is the prefix or below it (as a folder). */
	private static boolean isBelow(String uniformPath, String prefix) {
		// An empty prefix or one ending in "/" already marks a folder, so any path found by prefix
		// counts. Otherwise, for the prefix "src/a", the path "src/a" and the path "src/a/B.java"
		// count, but "src/ab/C.java" does not.
		return prefix.isEmpty() || prefix.endsWith("/") || uniformPath.equals(prefix)
				|| uniformPath.startsWith(prefix + "/");
	}

	/** Returns whether the path is an architecture artifact rather than a source path. */
	public boolean isArchitecturePathRequest() {
		return ArchitectureMetricsUtils.isArchitectureArtifactPath(pathPrefix);
	}

	/** {@inheritDoc} */
	@Override
	public String getPathPrefix() {
		return pathPrefix;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// An empty path means the whole project, which is how it reads in text.
		if (pathPrefix.isEmpty()) {
			return "whole project";
		}
		return pathPrefix;
	}
}
