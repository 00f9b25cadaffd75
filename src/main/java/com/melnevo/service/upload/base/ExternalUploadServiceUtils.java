package com.melnevo.service.upload.base;

import java.io.IOException;
import java.util.List;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.InternalServerErrorException;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.util.BodyPartWrapper;
import org.glassfish.jersey.media.multipart.MultiPart;

/** Utility methods for extracting parameters for upload service calls. */
public class ExternalUploadServiceUtils {

	/** Name of the `version` query parameter. */
	public static final String VERSION_PARAMETER_NAME = "version";

	/** Description of the version parameter. */
	public static final String VERSION_PARAMETER_DESCRIPTION = "The parameter that contains the program version to which the uploaded coverage belongs.";

	/** Error message to return when an unknown version is provided. */
	public static final String UNKNOWN_VERSION_PARAMETER_ERROR = "The provided program version is not known to Melnevo.";

	/** Name of the report parameter. */
	public static final String REPORT_PARAMETER_NAME = "report";

	/** Error message to return when no reports are uploaded. */
	public static final String NO_REPORTS_PROVIDED_ERROR = "No reports provided via the report multi-part form data parameter";

	/** Extracts the commit belonging to the given version. */
	public static CommitDescriptor getCommitDescriptorFromVersionIndex(
			SerializationBasedValueIndexBase<CommitDescriptor> versionIndex, String version)
			throws StorageException {
		CommitDescriptor commit = versionIndex.getValue(version);

		// An unknown version is a client error and yields 400.
		if (commit == null) {
			throw new BadRequestException(
					"The given program version '" + version + "' is not known to Melnevo!");
		}

		return commit;
	}

	/**
	 * @return a history access option for read only access to the current commit of
	 * the default branch
	 */
	public static HistoryAccessOption getAccessOptionForDefaultBranch(CommitDescriptor commit) {
		// The branch and timestamp come entirely from the given commit.
		return IndexUtils.createReadHistoryAccessOption(commit);
	}

	/** Extracts the the body parts from the given multipart that have the name {@link #REPORT_PARAMETER_NAME}. */
	@SuppressWarnings("rawtypes")
	public static List<BodyPartWrapper> extractReports(MultiPart multiPart) throws BadRequestException {
		List<BodyPartWrapper> reports;
		try {
			// Failing to read the multipart is treated as a server-side problem and yields 500.
			reports = ApiBase.extractBodyParts(multiPart, REPORT_PARAMETER_NAME);
		} catch (IOException e) {
			throw new InternalServerErrorException("Could not access uploaded report.", e);
		}
		// Callers can rely on a non-empty list. A request without any "report" part yields 400.
		if (reports.isEmpty()) {
			throw new BadRequestException(ExternalUploadServiceUtils.NO_REPORTS_PROVIDED_ERROR);
		}

		return reports;
	}
}
