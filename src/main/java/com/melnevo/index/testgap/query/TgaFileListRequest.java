/*
 * Builds a test gap request over an explicit list of files, analysed up to a given commit. The
 * baseline comes from the interval parameters. Only the selection of methods is specific to this
 * class, and the base class does the comparison with the baseline and the coverage lookup.
 * Execution-only and churn modes are always off.
 */
package com.melnevo.index.testgap.query;

import java.util.List;

import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceQueryOptions;
import org.solmerio.lib.commons.collections.PairList;

/** A test gap request for the methods of the given files, up to the given commit. */
public class TgaFileListRequest extends TgaRequestBase {

	/** The uniform paths of the files. */
	private final List<String> files;

	/** Constructor. */
	private TgaFileListRequest(List<String> files, CommitDescriptor endCommit,
			CoverageSourceParameterBase coverageParameters, TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
			ISolmeRioServiceInfo serviceInfo) throws StorageException {
		// The end commit is never null here in normal use, so the base class uses it as given.
		// Execution-only and churn are fixed to false.
		super(endCommit, coverageParameters, timeIntervalParameters, false, false, serviceInfo);
		this.files = files;
	}

	/** Creates the request for the files in the interval from the baseline of the parameters to the commit. */
	public static TgaFileListRequest createRequest(List<String> files, CommitDescriptor endCommit,
			CoverageSourceParameterBase coverageParameters, TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
			ISolmeRioServiceInfo serviceInfo) throws StorageException {
		return new TgaFileListRequest(files, endCommit, coverageParameters, timeIntervalParameters, serviceInfo);
	}

	/** {@inheritDoc} */
	@Override
	protected PairList<String, List<MethodInfo>> fetchMethods(MethodInfoIndex endIndex) throws StorageException {
		// Files keep the order of the given list. A file listed twice is looked up and added
		// twice.
		PairList<String, List<MethodInfo>> result = new PairList<>();
		for (String file : files) {
			List<MethodInfo> methods = endIndex.getMethods(file);
			// Files with no methods at the end commit, such as missing or non-code files, are left
			// out, so the result has no empty entries.
			if (!methods.isEmpty()) {
				result.add(file, methods);
			}
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public String getPathPrefix() {
		// An empty prefix is returned because the files may lie anywhere in the project.
		return "";
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// The file list itself serves as the readable name of the request.
		return files.toString();
	}
}
