package com.melnevo.service.external.status;

import com.melnevo.service.external.input.SessionBasedExternalAnalysisServiceBase;
import com.melnevo.service.external.input.SessionBasedExternalAnalysisServiceQueryOptions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.ws.rs.WebApplicationException;

import org.solmerio.engine.service.api.util.BodyPartWrapper;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jetty.http.HttpMethod;

/**
 * Manager for gathering external analysis status messages.
 */
public class ExternalAnalysisStatusLogManager {

	/** Contains information on the processing. */
	private final List<String> processingMessages = new ArrayList<>();

	/** The maximum number of bytes to possibly store. */
	private static final int REPORT_FILE_CONTENTS_MAX_BYTES_COUNT = 300;

	/** Log an error as the result of an external analysis call */
	public void logError(WebApplicationException e) {
		// Records the HTTP status before the message, so readers see the code first. This needs
		// the exception to carry a response.
		processingMessages.add("Service returned with status " + e.getResponse().getStatus());
		processingMessages.add("Application error: " + e.getMessage());
	}

	/** Log an error as the result of an external analysis call */
	public void logError(Throwable e) {
		processingMessages.add("Server error: " + e.getMessage());
	}

	/** Log the success of an external analysis call */
	public void logSuccess() {
		processingMessages.add("Service returned successfully");
	}

	/** Logs that an upload was initiated. */
	public void logUploadStepInitiation(
			Class<? extends SessionBasedExternalAnalysisServiceBase> initiatingService,
			User initiatingUser) {
		// The date is taken when this line runs, not when the request arrived. Both the service
		// class and the user must be non-null.
		processingMessages
				.add("Initiated upload step using service " + initiatingService.getSimpleName() + " by user "
						+ initiatingUser.getUsername() + " at " + new Date());
	}

	/** Log a session id for a subsequent upload call */
	public void logSessionId(String sessionId) {
		processingMessages.add("Parameter session: " + sessionId);
	}

	/** Log created session */
	public void logSessionCreation(String sessionId) {
		processingMessages.add("Created session with ID " + sessionId);
	}

	/** Log fetched session */
	public void logSessionFetch(String sessionId) {
		processingMessages.add("Fetched session with ID " + sessionId);
	}

	/** Log committed session */
	public void logSessionCommit(String sessionId) {
		processingMessages.add("Committed session with session ID " + sessionId);
	}

	/** Logs the provided HTTP method */
	public void logHttpMethod(HttpMethod method) {
		processingMessages.add("HTTP Method: " + method.asString());
	}

	/** Logs the provided parameter name and value */
	public void logParameter(String parameterName, String parameterValue) {
		processingMessages.add("Parameter " + parameterName + ": " + parameterValue);
	}

	/** Log given parameters */
	public void logParameters(HttpMethod method, SessionBasedExternalAnalysisServiceQueryOptions parameters) {
		logHttpMethod(method);
		// The commit is labelled with its query parameter name 't', not with the word 'commit'.
		processingMessages.add("Parameter t: " + parameters.getCommit());
		processingMessages.add("Parameter repository: " + parameters.getRepository());
		processingMessages.add("Parameter revision: " + parameters.getRevision());
		processingMessages.add("Parameter message: " + parameters.getUploadMessage());
		processingMessages.add("Parameter partition: " + parameters.getPartition());
		processingMessages.add("Parameter movetolastcommit: " + parameters.isMoveToLastCommit());
	}

	/** Log given reports, truncated */
	public void logReports(List<BodyPartWrapper> bodyParts) {
		for (BodyPartWrapper bodyPartWrapper : bodyParts) {
			// Caps each report at REPORT_FILE_CONTENTS_MAX_BYTES_COUNT, ending with "...", so
			// large uploads do not flood the log. Each body part gives one message, and an empty
			// list adds none.
			String parameterValue = StringUtils.truncate(bodyPartWrapper.getBodyPart(),
					REPORT_FILE_CONTENTS_MAX_BYTES_COUNT, "...");
			processingMessages.add("Parameter report: " + parameterValue);
		}
	}

	/** Returns the processing messages. */
	public List<String> getProcessingMessages() {
		// Returns the internal list itself, not a copy, so changes made by callers show up in
		// later logging.
		return processingMessages;
	}
}
