/*
 * Handles a POST that starts a backup import and returns its id as text. It checks backup
 * permission, then builds import options from checkbox flags. It attaches the backup sources
 * either from a given path or URI, or from uploaded multipart parts copied into temporary files.
 * It then stores a status entry under a fresh random id and schedules a maintenance job keyed by
 * that id. The status is held in the `backupSummary` field between `process` and
 * `writeBackupSummary`, so the field must be assigned before the summary is written.
 */
package com.melnevo.service.admin.backup;

import com.melnevo.index.backup.TemporaryFileIndex;
import com.melnevo.index.backup.read.BackupImportOptions;
import com.melnevo.index.backup.read.BackupImportStatus;
import com.melnevo.index.backup.read.BackupImportStatusIndex;
import com.melnevo.index.backup.read.BackupImportTrigger;
import com.melnevo.index.backup.tempfile.TemporaryFileIndexBackupTarget;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.UUID;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.MelnevoServiceCriticalEvent;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service to trigger a backup import via the admin service interface.
 */
@ASolmeRioService(id = "import-backup", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Allows to import a backup.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "Redirects to backup page", description = "Imports the backup.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = BackupImportService.BACKUP_PARAMETER, description = "The backup data"),
		@ASolmeRioServiceParameterDoc(name = BackupImportService.BACKUP_PATH_PARAMETER, description = "The backup path"),
		@ASolmeRioServiceParameterDoc(name = BackupImportService.ENABLE_SHADOW_MODE, description = "Whether to enable shadow mode right after import. Set to 'on' to enable."),
		@ASolmeRioServiceParameterDoc(name = BackupImportService.SKIP_PROJECT_CREATION, description = "Whether to skip the project creation and only import backup data " +
				"into existing projects. Set to 'on' to enable."),
		@ASolmeRioServiceParameterDoc(name = BackupImportService.SKIP_PROJECT_VALIDATION, description = "Whether to skip the project validation on import. Set to 'on' " +
				"to enable.")
})
@MelnevoServiceCriticalEvent(method = EHttpMethod.POST, message = "Backup import event")
public class BackupImportService extends SolmeRioServiceBase {

	/** The http parameter name of the backup data */
	public static final String BACKUP_PARAMETER = "backup";

	/** The file or URI of the backup that should be used instead of uploading the backup. */
	public static final String BACKUP_PATH_PARAMETER = "backup-path";

	/** Whether to enable shadow mode after import. */
	public static final String ENABLE_SHADOW_MODE = "shadow-mode";

	/** Skips project creation */
	public static final String SKIP_PROJECT_CREATION = "skip-project-creation";

	/** Skips project validation */
	public static final String SKIP_PROJECT_VALIDATION = "skip-project-validation";

	/** Backup result holder */
	private BackupImportStatus backupSummary;

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The permission check comes first, so a caller who fails it never has uploads copied or a
		// status stored.
		getPermissions().checkGlobalPermission(EGlobalPermission.BACKUP);

		BackupImportOptions backupImportOptions = createBackupImportOptions(query);
		// Mutates the options in place, adding source URIs and, for uploads only, turning on
		// deletion after import.
		appendImportUrls(query, backupImportOptions);

		// A random UUID gives each import its own key in the status index and its own job id, even
		// for identical requests.
		String id = UUID.randomUUID().toString();
		// The status wraps the fully populated options, so the URIs must be appended before this
		// line.
		backupSummary = new BackupImportStatus(backupImportOptions);

		// persist the summary so the import trigger can pick up the options
		writeBackupSummary(id);
		scheduleBackupImportTrigger(id);

		return createTextResult(id);
	}

	// The job descriptor carries only the id; the options reach the job through the status index
	// entry stored under that same id.
	private void scheduleBackupImportTrigger(String id) throws StorageException {
		SchedulerCommunicator.scheduleExternalJob(getIndexLayer(),
				new JobDescriptor("##maintenance##", BackupImportTrigger.class, null, id,
						"Scheduled due to backup import '" + id + "'."));
	}

	// A non-empty backup path takes precedence: uploaded parts are then ignored entirely.
	@SuppressWarnings("resource")
	private void appendImportUrls(HttpQuery query, BackupImportOptions backupImportOptions)
			throws InternalServiceException, StorageException {
		String backupPath = query.getStringParameter(BACKUP_PATH_PARAMETER);
		if (!StringUtils.isEmpty(backupPath)) {
			// An existing local path becomes a file URI; anything else is parsed as a URI string,
			// and `URI.create` throws `IllegalArgumentException` if it is malformed.
			if (new File(backupPath).exists()) {
				backupImportOptions.addImportUri(new File(backupPath).toURI());
			} else {
				backupImportOptions.addImportUri(URI.create(backupPath));
			}

			// Returning here leaves delete-after-import at the value the options object starts
			// with, so a user-supplied source is not flagged for deletion.
			return;
		}

		TemporaryFileIndex fileIndex = openGlobalIndex(TemporaryFileIndex.class, null);
		try {
			// Set before the loop, so it is on even when no multipart parts are present, in which
			// case the options end up with no import URIs.
			backupImportOptions.setDeleteAfterImport(true);

			for (LazyMultiPartContent backup : HttpRequestUtils.getMultipartDataForParameterName(BACKUP_PARAMETER,
					query)) {
				// Each uploaded part gets its own temporary file, so several `backup` parts
				// produce several import URIs.
				String outputFilename = fileIndex.getTemporaryFileName();
				try (InputStream inputStream = backup.asStream();
					 OutputStream outputStream = fileIndex.writeFile(outputFilename)) {
					FileSystemUtils.copy(inputStream, outputStream);
					// The URI is added only after the copy has finished without an exception.
					backupImportOptions.addImportUri(TemporaryFileIndexBackupTarget.buildURI(outputFilename));
				}
			}
		} catch (IOException ioException) {
			// An `IOException` from any part aborts the whole request before a status is stored or
			// a job scheduled.
			throw new InternalServiceException("Fatal error during backup import: " + ioException.getMessage(),
					ioException);
		}
	}

	/** Stores the backup summary in the global index, where it can be queried from */
	private void writeBackupSummary(String id) throws StorageException {
		openGlobalIndex(BackupImportStatusIndex.class, null).setValue(id, backupSummary);
	}

	// Global data is always imported. The skip flags are inverted where needed: with
	// `skip-project-creation` on, creation is disabled; with it absent, projects are created.
	private static BackupImportOptions createBackupImportOptions(HttpQuery query) {
		boolean enableShadowMode = isCheckboxParameterSet(query, ENABLE_SHADOW_MODE);
		boolean skipProjectCreation = isCheckboxParameterSet(query, SKIP_PROJECT_CREATION);
		boolean skipProjectValidation = isCheckboxParameterSet(query, SKIP_PROJECT_VALIDATION);

		return new BackupImportOptions()
				.setImportGlobalData(true)
				.setCreateProjects(!skipProjectCreation)
				.setSkipValidation(skipProjectValidation)
				.setEnableShadowMode(enableShadowMode);
	}
}
