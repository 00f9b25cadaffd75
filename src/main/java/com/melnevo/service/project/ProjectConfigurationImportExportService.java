/*
 * Handles import and export of project configurations over HTTP: GET downloads a project's
 * configuration as a .tsproject file, and POST imports uploaded files. process dispatches on the
 * method. The import path reads every multipart part named projectConfiguration and peeks at its
 * first bytes. Zip archives go to the backup reader, and anything else is parsed as configuration
 * XML and created as a project. Both import routes make the current user project admin of the
 * projects they create. Backup results whose overall or per-project status is FAILURE become a
 * BadRequestException. Export checks view permission before reading the stored configuration.
 */
package com.melnevo.service.project;

import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.read.BackupImportOptions;
import com.melnevo.index.backup.read.BackupImportStatus;
import com.melnevo.index.backup.read.BackupReader;
import com.melnevo.index.backup.read.BackupReadingParameters;
import com.melnevo.index.configuration.service.EProjectConfigurationVersion;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.doc.MelnevoServiceCriticalEvent;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service for importing/exporting project configurations.
 */
@ASolmeRioService(id = "project-configuration-export", scopes = {
		ESolmeRioServiceScope.GLOBAL }, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service for importing/exporting project configurations.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "The project configuration as a download.", description = "Downloads the project configuration with the name given after the slash."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "Redirects to the projects page.", description = "Adds the uploaded project configuration or project from backup.") })
@MelnevoServiceCriticalEvent(method = EHttpMethod.POST, message = "Project import event")
public class ProjectConfigurationImportExportService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Only GET and POST are served; every other method raises MethodNotSupportedException.
		switch (query.getMethod()) {
		case GET:
			return exportProjectConfiguration(query);
		case POST:
			return importProjectConfiguration(query);
		default:
			throw new MethodNotSupportedException(query);
		}
	}

	/** Import project from uploaded file. */
	public HttpResult importProjectConfiguration(HttpQuery query) throws StorageException, ServiceException {
        List<LazyMultiPartContent> allData = HttpRequestUtils
                .getMultipartDataForParameterName("projectConfiguration", query);

		// Importing needs the global create-projects permission; the check runs once for all
		// uploaded files.
		this.getPermissions().checkGlobalPermission(EGlobalPermission.CREATE_PROJECTS);

		// Files are processed in upload order, and an exception from one file stops the loop while
		// projects from earlier files remain imported.
		for (LazyMultiPartContent uploadedFile : allData) {
			try (InputStream inputStream = uploadedFile.asStream()) {
				// The mark covers the four bytes read next, so reset rewinds to the start and the
				// chosen importer sees the whole file.
				inputStream.mark(10);
				byte[] magicBytes = new byte[4];
				FileSystemUtils.safeRead(inputStream, magicBytes);
				inputStream.reset();

				// A zip signature marks a backup archive; any other content is treated as
				// configuration XML.
				if (ByteArrayUtils.startsWithZipMagicBytes(magicBytes)) {
					importFromBackupFile(inputStream);
				} else {
                    // The XML route reads the entire stream into memory before parsing.
                    importFromConfigXml(FileSystemUtils.readStreamBinary(inputStream));
                }
			} catch (IOException e) {
				// IO failures while opening, peeking or reading become internal errors, and
				// try-with-resources has already closed the stream.
				throw new InternalServiceException("Failed to process multipart data!", e);
			}
		}
		return redirectIfInteractive(query, "project.html#projects");
	}

	/** Call backup reader to import project and adjust permissions. */
	private void importFromBackupFile(InputStream inputStream) throws ServiceException {
		try {
            // Reading uses default import options together with this service's index layer,
            // specification loader, temp directory and lock provider.
            BackupReadingParameters backupReadingParameters = new BackupReadingParameters(new BackupImportOptions(),
                    getIndexLayer(), getServiceInfo().getSpecificationLoader(), FileSystemUtils.getTmpDir(),
                    getServiceInfo().getLockProvider());
            BackupImportStatus backupImportStatus = BackupReader.importBackupData(inputStream,
                    backupReadingParameters);
			ProjectIndex projectIndex = this.openGlobalIndex(ProjectIndex.class, null);
			// Admin rights are granted for every project the reader reports as imported before any
			// failure is checked, so projects imported alongside a failed one stay accessible to
			// the uploader.
			for (String importedProject : backupImportStatus.getImportedProjects()) {
				ProjectInfo projectInfo = projectIndex.getProjectWithoutAliasResolution(importedProject);
				this.getPermissions().createPermissionModifier().makeCurrentUserProjectAdmin(projectInfo);
			}
			// throw BadRequestException if any import fails
			handleImportFailure(backupImportStatus);
		} catch (SolmeRioException e) {
			// Engine failures during reading surface as internal errors, while the
			// BadRequestException from the failure check passes through unchanged.
			throw new InternalServiceException(e);
		}
	}

	/** Throw BadRequestException if any of the backup imports have failed. */
	private static void handleImportFailure(BackupImportStatus backupImportStatus) throws BadRequestException {
		// Per-project failures are checked first, and only the first failed project is reported,
		// with its name, message and logs.
		for (BackupImportStatus.ImportProgress importProgress : backupImportStatus.getProjectProgress()) {
			if (importProgress.getStatus() == EBackupStatus.FAILURE) {
				throw new BadRequestException(
						buildStatusMessage(
								"Project " + importProgress.getProject() + ": " + importProgress.getStatusMessage(),
								importProgress.getLogs()));
			}
		}
		// The overall status is examined only when no single project failed.
		if (backupImportStatus.getStatus() == EBackupStatus.FAILURE) {
			throw new BadRequestException(
					buildStatusMessage(backupImportStatus.getStatusMessage(), backupImportStatus.getLogs()));
		}
	}

	/** Construct message for exception in case that import fails */
	private static String buildStatusMessage(String statusMessage, List<LoggingEventTransport> logs) {
		StringBuilder statusMessageBuilder = new StringBuilder(statusMessage);
		for (LoggingEventTransport loggingEvent : logs) {
            // Each log event adds a line of the form level: message, so for instance Project a:
            // failed plus an ERROR event bad entry gives Project a: failed, a newline and ERROR:
            // bad entry.
            statusMessageBuilder.append("\n" + loggingEvent.getLevel() + ": " + loggingEvent.getMessage());
		}
		return statusMessageBuilder.toString();
    }

	/** Call project creator and create project from project configuration. */
	private void importFromConfigXml(byte[] data) throws ServiceException, StorageException {
		try {
            // The bytes are parsed as a versioned container expecting the current project
            // configuration version; the final argument labels the content being read.
            ProjectConfiguration projectConfiguration = MelnevoVersionContainer.fromXml(data,
                    ProjectConfiguration.class, EProjectConfigurationVersion.CURRENT_VERSION,
                    "project configuration");
			// The project is created under the uploading user's name, with project creation as the
			// initialization reason.
			new ProjectCreator(getIndexLayer(), getServiceInfo().getSpecificationLoader(),
					Optional.of(getUser().getUsername()),
					ConfigurationInitializationContext.EInitializationReason.PROJECT_CREATION)
							.createProject(projectConfiguration);
			// The new project is looked up by its configured id without alias resolution so the
			// uploader can be made its admin.
			ProjectIndex projectIndex = this.openGlobalIndex(ProjectIndex.class, null);
			ProjectInfo projectInfo = projectIndex
					.getProjectWithoutAliasResolution(projectConfiguration.getId());
			this.getPermissions().createPermissionModifier().makeCurrentUserProjectAdmin(projectInfo);
		} catch (TriggerCompilationException | ProjectConfigurationException e) {
			// Trigger compilation and configuration errors become internal errors that keep the
			// original message, while other service exceptions propagate as they are.
			throw new InternalServiceException("Error creating project: " + e.getMessage(), e);
		}
	}

	/** Export project configuration to download-able file. */
	public HttpResult exportProjectConfiguration(HttpQuery query) throws StorageException, UnauthorizedException {
		// The request target names the project, with an optional .tsproject suffix removed, so
		// demo.tsproject and demo both give demo.
		String projectName = StringUtils.stripSuffix(query.getTarget(), ".tsproject");

		getPermissions().checkProjectPermission(projectName, EProjectPermission.VIEW);
		// The configuration is read from that project's own storage system only after the view
		// check passes.
		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(
				this.getIndexLayer().openProjectStorageSystem(projectName), true);

		// The configuration is serialized in the current version, with a download header naming
		// the file after the project and the tsproject extension.
		return MelnevoVersionContainer.toHttpResult(projectConfiguration,
				EProjectConfigurationVersion.CURRENT_VERSION,
				HttpResult.getFileDownloadHeader(projectName, "tsproject"));
	}
}
