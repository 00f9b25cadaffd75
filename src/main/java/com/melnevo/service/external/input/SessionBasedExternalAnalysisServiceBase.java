package com.melnevo.service.external.input;

import com.google.common.base.Preconditions;
import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.LateExternalUploadScheduleOption;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.input.IntegrateImportedAnalysisResultsTrigger;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;
import com.melnevo.service.external.status.ExternalAnalysisStatusLogManager;
import com.melnevo.service.upload.base.ExternalUploadServiceBase;

import java.util.List;
import java.util.concurrent.locks.Lock;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.WebApplicationException;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.util.IExternalUploadRequestPart;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jetty.http.HttpMethod;

/**
 * Abstract service implementation for all services to allow managing sessions
 * for uploading external analysis results
 *
 * @param <S> an options bean that can contain parameters of different external analysis services
 */
public abstract class SessionBasedExternalAnalysisServiceBase<S extends SessionBasedExternalAnalysisServiceQueryOptions>
		extends ExternalUploadServiceBase<S> {

	/**
	 * Name of the parameter specifying the session id of the current session.
	 */
	public static final String SESSION_PARAMETER_NAME = "session";

	/**
	 * Lock to avoid errors in handling sessions
	 */
	private static final String SESSION_LOCK_NAME = "session-adjustment-lock";

	/**
	 * The method parameter to signal an import in auto-create mode.
	 */
	public static final String AUTO_CREATE_SESSION_PARAMETER = "auto-create";

	/**
	 * The error message that is shown when a session gets referenced that does
	 * not yet exist.
	 */
	public static final String SESSION_ID_NOT_FOUND_ERROR = "No session with provided id found.";

	/**
	 * The error message that is shown when a committed session is referenced.
	 */
	public static final String SESSION_DOES_NOT_EXIST_ERROR = "Session has been committed or deleted.";

	/**
	 * The error message that is shown when the provided upload message is different from the one stored in the session
	 */
	public static final String MODIFIED_UPLOAD_MESSAGE_ERROR = "Provided upload message is different from the one used to create the session.";

	/**
	 * The error message that is shown when the provided partition is different from the one stored in the session
	 */
	public static final String MODIFIED_PARTITION_NAME_ERROR = "Provided partition name is different from the one used to create the session.";

	/**
	 * The error message that is shown when the provided partition is not provided at all
	 */
	public static final String NO_PARTITION_NAME_PROVIDED_ERROR = "Partition name not provided.";

	/**
	 * Logger for the status of a single upload step. Its messages are stored in
	 * {@link #storeStatus(ExternalAnalysisStatusIndex, ExternalAnalysisSessionInfo, boolean)}
	 */
	protected ExternalAnalysisStatusLogManager logManager = new ExternalAnalysisStatusLogManager();

	@Override
	protected IStore openExternalResultRawStore() throws StorageException {
		return openStoreInProject("external-analysis-results",
				ExternalAnalysisResultIndex.class);
	}

	/**
	 * This is the "entry point" for all external analysis processing services. It handles the session mechanics
	 * (creating or fetching the session, committing it in auto-create mode and storing the status), so that every
	 * service handles sessions in exactly the same way.
	 *
	 * @param method             the request method. This is stored in the status, but otherwise
	 *                           not interpreted in any way.
	 * @param requestBodyParts   the body part representation of the external data to process.
	 * @param parameters         a {@link SessionBasedExternalAnalysisServiceQueryOptions} DTO, with data for easy
	 *                           access.
	 * @param sessionId          the session id for this request. If "auto-create" this will create a new session and
	 *                           immediately put the session into state committed.
	 * @return the current session. It can be used by inheriting classes to analyze what is stored in the session.
	 * @throws StorageException if something related to underlying storage fails
	 */
	protected final ExternalAnalysisSessionInfo process(HttpMethod method,
			List<IExternalUploadRequestPart> requestBodyParts,
			S parameters, String sessionId) throws StorageException {
		// Checked first because both the auto-create comparison below and getOrCreateSession call
		// equals on the id, so a null id fails here with IllegalArgumentException.
		Preconditions.checkArgument(sessionId != null, "Session ID must be part of URL or set to auto-create");
		logManager.logUploadStepInitiation(getClass(), getUser());
		logManager.logSessionId(sessionId);
		logManager.logParameters(method, parameters);

		ExternalAnalysisStatusIndex statusIndex = openProjectIndex(ExternalAnalysisStatusIndex.class, null);

		ExternalAnalysisImportSessionIndex sessionIndex = openProjectIndex(ExternalAnalysisImportSessionIndex.class,
				null);
		// Created or fetched outside the try block, so a missing partition or an unknown or closed
		// session propagates directly, with no session to delete and no status stored.
		ExternalAnalysisSessionInfo session = getOrCreateSession(parameters, sessionId, sessionIndex);

		// Runs for auto-created sessions as well, comparing the request values against those
		// stored in the new session.
		checkParameters(session, parameters);

		try {
			processRequest(session, sessionIndex, requestBodyParts, parameters);

			// Auto-create commits in the same request; a session addressed by id stays open until
			// commitSession(String, ...) is called for it.
			if (sessionId.equals(AUTO_CREATE_SESSION_PARAMETER)) {
				commitSession(session, sessionIndex);
			}

			logManager.logSuccess();
			// Stored after the optional commit, so the recorded step also carries the commit log
			// messages.
			storeStatus(statusIndex, session, true);
			return session;
		} catch (WebApplicationException | StorageException e) {
			logManager.logError(e);
			if (session != null) {
				// A failure discards the whole session, including data added by earlier requests,
				// together with its commit.
				deleteSession(session.getSessionId(), sessionIndex);
			}
			// The failed step is recorded in the status of the session's commit together with its
			// log messages.
			storeStatus(statusIndex, session, false);
			// Rethrown unchanged so the client gets the original HTTP status.
			throw e;
		}
	}

	/**
	 * Abstract method to implement the processing logic for any external analysis services using sessions.
	 * @param session the current session.
	 * @param sessionIndex the current session index.
	 * @param requestBodyParts a list of externally processed files.
	 * @param parameters the options for any external analysis service.
	 * @throws StorageException if something fails.
	 */
	protected abstract void processRequest(ExternalAnalysisSessionInfo session,
			ExternalAnalysisImportSessionIndex sessionIndex, List<IExternalUploadRequestPart> requestBodyParts,
			S parameters) throws StorageException;

	/**
	 * Creates the session or gets it, depending on the session id parameter.
	 * @return the session.
	 * @throws StorageException if something fails.
	 * @throws BadRequestException if the session is not open or no partition is given in auto-create mode.
	 */
	private ExternalAnalysisSessionInfo getOrCreateSession(S parameters, String sessionId,
			ExternalAnalysisImportSessionIndex sessionIndex) throws StorageException, BadRequestException {
		// The literal "auto-create" is never looked up as a session id.
		if (sessionId.equals(AUTO_CREATE_SESSION_PARAMETER)) {
			requirePartition(parameters);
			return createSession(parameters, sessionIndex);
		}
		return getOpenSession(sessionId, sessionIndex);
	}

	/**
	 * This creates a session with the provided metadata and returns it.
	 */
	protected ExternalAnalysisSessionInfo createSession(S parameters,
			ExternalAnalysisImportSessionIndex sessionIndex) throws BadRequestException, StorageException {
		// Every subclass uses the same lock name, so session creation across these services is
		// serialized. This keeps the uniqueness check in getUniqueSessionCommit and the session
		// insert together, so two concurrent uploads cannot claim the same commit.
		Lock lock = getServiceInfo().getLockProvider().obtainLock(SESSION_LOCK_NAME);
		lock.lock();
		try {
			// Requires a non-null partition; getOrCreateSession guarantees this through
			// requirePartition. The trimmed value is what gets validated and stored.
			String partition = parameters.getPartition().trim();

			ExternalAnalysisPartitionIndex.validatePartitionName(partition);
			CommitDescriptor resolvedSessionCommit = getUploadCommit(parameters);

			resolvedSessionCommit = getCorrectedCommit(resolvedSessionCommit, true);
			// Made unique after correction, so the check applies to the commit that is actually
			// stored.
			resolvedSessionCommit = getUniqueSessionCommit(resolvedSessionCommit, sessionIndex);

			ExternalAnalysisSessionInfo session = sessionIndex.createSessionInfoForCommit(resolvedSessionCommit,
					getUser().getUsername(), parameters.getUploadMessage(), partition, parameters.isMoveToLastCommit());
			logManager.logSessionCreation(session.getSessionId());
			return session;
		} finally {
			lock.unlock();
		}
	}

	private ExternalAnalysisSessionInfo getOpenSession(String sessionId,
			ExternalAnalysisImportSessionIndex sessionIndex)
			throws StorageException {
		// An unknown id yields 404. A known id that is no longer open yields 400 below.
		ExternalAnalysisSessionInfo session = sessionIndex.getSessionInfo(sessionId)
				.orElseThrow(
						() -> new NotFoundException("No session with ID " + sessionId + " found!"));
		logManager.logSessionFetch(session.getSessionId());

		if (!session.isOpen()) {
			throw new BadRequestException("Session " + sessionId + " has been committed or deleted!");
		}
		return session;
	}

	/**
	 * This commits the session with the given session id and makes it available to be processed.
	 */
	protected ExternalAnalysisSessionInfo commitSession(String sessionId,
			ExternalAnalysisImportSessionIndex sessionIndex)
			throws NotFoundException, StorageException {
		ExternalAnalysisSessionInfo session = getOpenSession(sessionId, sessionIndex);
		commitSession(session, sessionIndex);
		return session;
	}

	/**
	 * Commits the given session, and schedules the corresponding integration job.
	 */
	private void commitSession(ExternalAnalysisSessionInfo session, ExternalAnalysisImportSessionIndex sessionIndex)
			throws StorageException {
		logManager.logSessionCommit(session.getSessionId());
		session.setCommitted();
		// The committed state is persisted before any integration is scheduled.
		sessionIndex.setSessionInfo(session.getSessionId(), session);

		// A late upload is deferred only if a late-upload schedule exists. The session stays
		// committed but is not marked as scheduled here. Without a schedule, late uploads
		// integrate immediately.
		if (isLateUpload(session) && isLateUploadScheduleOptionConfigured()) {
			LOGGER.warn("Delaying late external upload: " + session);
		} else {
			// The job is scheduled only when the index reports that this call marked the session
			// as scheduled.
			boolean initiatedIntegration = sessionIndex.markSessionAsScheduled(session);
			if (initiatedIntegration) {
				scheduleIntegrationJob(session);
			}
		}
	}

	/**
	 * Deletes the session with the given id as well as the commit referenced by it.
	 */
	protected static ExternalAnalysisSessionInfo deleteSession(String sessionId,
			ExternalAnalysisImportSessionIndex sessionIndex)
			throws StorageException, NotFoundException {
		ExternalAnalysisSessionInfo sessionInfo = sessionIndex.getSessionInfo(sessionId)
				.orElseThrow(
						() -> new NotFoundException("Session with ID '" + sessionId + "' does not exist."));
		// Both the session's commit and the session entry are removed.
		sessionIndex.deleteCommit(sessionInfo.getCommit());
		sessionIndex.deleteSession(sessionId);
		return sessionInfo;
	}

	/**
	 * Determines if this session is too old in the sense that we can consider the analysis "late" and defer eventual
	 * integration.
	 *
	 * We calculate this by measuring the difference between the most recent commit timestamp and the session commit timestamp.
	 */
	private boolean isLateUpload(ExternalAnalysisSessionInfo session) throws StorageException {
		long timestamp = session.getCommit().getTimestamp();
		RepositoryLogIndex repositoryLogIndex = openProjectIndex(RepositoryLogIndex.class, null);
		long latestCommitTimestamp = repositoryLogIndex.getNewestTimestamp();

		ServerOptionIndex serverOptionIndex = IndexUtils.openServerOptionIndex(getGlobalStorageSystem());
		int ageThresholdMinutes = LateExternalUploadScheduleOption.getAgeThreshold(serverOptionIndex);
		// With a threshold of 60 minutes and the newest commit at T, a session commit older than T
		// - 3,600,000 ms counts as late. A commit exactly at the limit is not late, because the
		// comparison is strict.
		return timestamp < latestCommitTimestamp - DateUtils.minutesToMilliseconds(ageThresholdMinutes);
	}

	/**
	 * Returns true if an upload schedule for late external uploads is configured.
	 */
	private boolean isLateUploadScheduleOptionConfigured() throws StorageException {
		ServerOptionIndex serverOptionIndex = IndexUtils.openServerOptionIndex(getGlobalStorageSystem());
		String uploadSchedule = LateExternalUploadScheduleOption.getUploadSchedule(serverOptionIndex);
		// An empty schedule counts as not configured.
		return !StringUtils.isEmpty(uploadSchedule);
	}

	/**
	 * Schedules the integration job of the given session in the backend.
	 */
	private void scheduleIntegrationJob(ExternalAnalysisSessionInfo session) throws StorageException {
		JobDescriptor integrationJob = new JobDescriptor(getServiceInfo().getProjectId(),
				IntegrateImportedAnalysisResultsTrigger.class, session.getCommit(),
				"External analysis results were uploaded.");
		SchedulerCommunicator.scheduleExternalJob(getIndexLayer(), integrationJob);
	}

	/**
	 * Stores the status of the session being committed.
	 */
	protected void storeStatus(ExternalAnalysisStatusIndex statusIndex,
			ExternalAnalysisSessionInfo session, boolean success) throws StorageException {
		// Nothing is stored for a null session or a session without a commit.
		if (session == null || session.getCommit() == null) {
			LOGGER.error("Failed to store status as no session was created before the first error!");
			return;
		}
		CommitDescriptor sessionCommit = session.getCommit();

		ExternalAnalysisStatusInfo status = statusIndex.getStatus(sessionCommit);
		// A status is created only for the first request on a commit, and only then is the session
		// partition added. Later requests overwrite the message and append one more processing
		// step.
		if (status == null) {
			status = new ExternalAnalysisStatusInfo(sessionCommit, true);
			status.addPartition(session.getPartition());
		}
		status.setMessage(session.getMessage());
		ExternalAnalysisProcessingStepInfo step = new ExternalAnalysisProcessingStepInfo(
				EExternalAnalysisProcessingStatus.UPLOADED, success);
		step.addMessages(logManager.getProcessingMessages());

		status.addProcessingStep(step);
		statusIndex.updateStatus(status);
	}

	/**
	 * Returns a commit descriptor as similar as possible to the input commit that is not yet associated to a session.
	 */
	private static CommitDescriptor getUniqueSessionCommit(CommitDescriptor commit,
			ExternalAnalysisImportSessionIndex sessionIndex) throws StorageException {
		// Shifts the timestamp forward until no session owns the commit, so each session gets its
		// own commit.
		while (sessionIndex.getSessionIdByCommit(commit) != null) {
			commit = commit.cloneWithIncrementedTimestamp();
		}
		return commit;
	}

	/**
	 * Checks if the session about to be processed has the same parameters as the one it will be uploaded into.
	 *
	 * @param sessionInfo the session to process
	 * @param parameters  the query parameters provided by the user
	 * @throws BadRequestException if a provided non-default message or a provided partition differs from the
	 *                             session-owned values
	 */
	private static void checkParameters(ExternalAnalysisSessionInfo sessionInfo,
			SessionBasedExternalAnalysisServiceQueryOptions parameters) {
		String uploadMessage = parameters.getUploadMessage();
		// A null or default message counts as "not provided", so follow-up requests may omit it.
		// Because the query parameter defaults to DEFAULT_MESSAGE, an omitted message always
		// passes.
		if (uploadMessage != null
				&& !uploadMessage.equals(SessionBasedExternalAnalysisServiceQueryOptions.DEFAULT_MESSAGE)
				&& !parameters.getUploadMessage().equals(sessionInfo.getMessage())) {
			throw new BadRequestException("Provided upload message is different from the one used to create the session! Either provide the same upload message or skip it.");
		}

		String partition = parameters.getPartition();
		// A null partition counts as "not provided". Otherwise its trimmed value must match the
		// stored value, which is also trimmed.
		if (partition != null && !partition.trim().equals(sessionInfo.getPartition())) {
			throw new BadRequestException("Provided partition name is different from the one used to create the session! Either provide the same partition name or skip it.");
		}
	}

	/**
	 * Checks that the parameters bean has a partition.
	 * @throws BadRequestException if not.
	 */
	protected void requirePartition(S parameters) {
		// Only null is rejected here; an empty or blank name reaches trim and
		// validatePartitionName in createSession.
		if (parameters.getPartition() == null) {
			throw new BadRequestException("Partition name must be provided.");
		}
	}
}
