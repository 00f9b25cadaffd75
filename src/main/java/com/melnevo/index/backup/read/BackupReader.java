/*
 * Reads a ZIP stream entry by entry, keeps only the entries under "projects/" that end in
 * ".tsproject", and passes each entry's bytes to importProject. importProject parses the XML
 * configuration and creates the project through one ProjectCreator shared by the whole import.
 * Every project's outcome goes into the single BackupImportStatus that importBackupData returns. A
 * bad configuration is recorded and the loop goes on, but IO and storage failures end the whole
 * import. The two path helpers build the entry names of a tool's external findings files.
 */
package com.melnevo.index.backup.read;

import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.configuration.service.EProjectConfigurationVersion;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import javax.ws.rs.BadRequestException;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext.EInitializationReason;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Imports a backup: a ZIP archive whose entries "projects/ID.tsproject" hold the configurations of the projects (as
 * exported by the project configuration export). Each project is created from its configuration.
 */
public class BackupReader {

	/** The folder of the project configurations in a backup. */
	public static final String PROJECTS_FOLDER = "projects/";

	/** The folder of the external findings groups and descriptions in an archive. */
	public static final String EXTERNAL_FINDINGS_FOLDER = "external-findings/";

	/** Returns the archive entry of the external findings groups of the tool. */
	public static String getExternalFindingGroupsPath(EAnalysisTool tool) {
		// The tool name is lower-cased, so a tool named FOO maps to
		// "external-findings/foo-groups.json"; the descriptions path below follows the same rule.
		return EXTERNAL_FINDINGS_FOLDER + tool.name().toLowerCase() + "-groups.json";
	}

	/** Returns the archive entry of the external findings descriptions of the tool. */
	public static String getExternalFindingDescriptionsPath(EAnalysisTool tool) {
		return EXTERNAL_FINDINGS_FOLDER + tool.name().toLowerCase() + "-descriptions.json";
	}

	/** Imports the backup from the stream. */
	public static BackupImportStatus importBackupData(InputStream stream, BackupReadingParameters parameters)
			throws SolmeRioException {
		BackupImportStatus status = new BackupImportStatus(new BackupImportOptions());
		// One creator is made before the loop and reused for every project entry in the archive.
		ProjectCreator creator = new ProjectCreator(parameters.indexLayer, null, Optional.empty(),
				EInitializationReason.PROJECT_CREATION);
		try (ZipArchiveInputStream zip = new ZipArchiveInputStream(stream)) {
			// getNextEntry returns null after the last entry, which ends the loop. Reading the zip
			// stream at this point yields only the current entry's data.
			for (ZipArchiveEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				// Directories, entries outside the projects folder and entries with another suffix
				// are skipped, so any other archive content is ignored.
				if (entry.isDirectory() || !entry.getName().startsWith(PROJECTS_FOLDER)
						|| !entry.getName().endsWith(".tsproject")) {
					continue;
				}
				importProject(zip.readAllBytes(), entry.getName(), creator, status);
			}
		} catch (IOException | StorageException e) {
			// Projects created before the failure are not undone here; only the exception reaches
			// the caller.
			throw new SolmeRioException("Could not read the backup: " + e.getMessage(), e);
		}
		// The overall status is SUCCESS whenever the loop completes, even if single projects
		// failed. Those failures appear only in the project progress list.
		status.setStatus(EBackupStatus.SUCCESS, "");
		return status;
	}

	/** Creates the project of the configuration and records the outcome. */
	private static void importProject(byte[] data, String entryName, ProjectCreator creator, BackupImportStatus status)
			throws StorageException {
		// Strips the folder and the suffix, so "projects/alpha.tsproject" gives "alpha". This name
		// labels only failures; on success the configuration's own id is recorded instead.
		String project = entryName.substring(PROJECTS_FOLDER.length(), entryName.length() - ".tsproject".length());
		try {
			// Parses the bytes as XML of a ProjectConfiguration at the current configuration
			// version before anything is created.
			ProjectConfiguration configuration = MelnevoVersionContainer.fromXml(data, ProjectConfiguration.class,
					EProjectConfigurationVersion.CURRENT_VERSION, "project configuration");
			creator.createProject(configuration, false, true);
			status.getProjectProgress().add(
					new BackupImportStatus.ImportProgress(configuration.getId(), EBackupStatus.SUCCESS, "Imported."));
		} catch (BadRequestException | ProjectConfigurationException | TriggerCompilationException e) {
			// These three exceptions mark a single bad project, which is recorded as FAILURE with
			// the exception's message. A StorageException is not caught here; it propagates and
			// ends the whole import in importBackupData.
			status.getProjectProgress()
					.add(new BackupImportStatus.ImportProgress(project, EBackupStatus.FAILURE, e.getMessage()));
		}
	}
}
