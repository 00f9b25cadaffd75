/*
 * Runs one backup import job, loading the import's status and options by the job argument. Each
 * backup ZIP is read in one pass: global stores are written during the read, while project infos
 * and stores are kept in memory. For each project info in an archive, the trigger creates the
 * project or checks that it exists, writes its stores and records an ImportProgress. The overall
 * status comes from those per-project outcomes unless an I/O or storage error aborts the run.
 * Afterwards, optional temporary-file deletion runs and the status is saved under the same id.
 */
package com.melnevo.index.backup.read;

import com.melnevo.index.backup.BackupArchive;
import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.TemporaryFileIndex;
import com.melnevo.index.backup.tempfile.TemporaryFileIndexBackupTarget;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext.EInitializationReason;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.ProjectTriggerBase;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Imports the backups of the backup import whose id is the argument of the job, with the options stored under that
 * id in the {@link BackupImportStatusIndex}, and records there how it went: overall and per project. See
 * {@link BackupArchive} for the layout.
 */
public class BackupImportTrigger extends ProjectTriggerBase {

	/** The key of the project configuration in the project's {@link MetaIndex} store. */
	private static final String CONFIGURATION_STORE = MetaIndex.class.getSimpleName() + ".values";

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		String id = job.getArgument();
		BackupImportStatusIndex statusIndex = indexLayer.openGlobalIndex(BackupImportStatusIndex.class);
		BackupImportStatus status = statusIndex.getValue(id);
		// An unknown id is only logged. Nothing is written back, since there is no status to
		// update.
		if (status == null) {
			getLogger().error("There is no backup import " + id + ".");
			return;
		}
		BackupImportOptions options = status.getOptions();
		try {
			// Thrown inside the try, so an empty list is recorded as a failed import rather than
			// escaping the job.
			if (options.getImportUris().isEmpty()) {
				throw new StorageException("No backup was given.");
			}
			for (URI uri : options.getImportUris()) {
				// Backups are imported in list order, and an error in one stops the rest. Projects
				// already imported keep their progress entries.
				importBackup(BackupArchive.resolveFile(uri, indexLayer), options, status);
			}
			if (options.isEnableShadowMode()) {
				getLogger().warn("This server has no shadow mode to enable after backup import " + id + ".");
			}
			// Only per-project failures count here. Two SUCCESS entries and one FAILURE give
			// FAILURE, while a run with no project entries gives SUCCESS.
			boolean failed = status.getProjectProgress().stream()
					.anyMatch(progress -> progress.getStatus() == EBackupStatus.FAILURE);
			status.setStatus(failed ? EBackupStatus.FAILURE : EBackupStatus.SUCCESS,
					failed ? "Some projects could not be imported." : "Backup imported.");
		} catch (IOException | StorageException e) {
			// Replaces any status set before, while the progress entries gathered so far remain.
			status.setStatus(EBackupStatus.FAILURE, "Backup import failed: " + e.getMessage());
			getLogger().error("Backup import " + id + " failed: " + e.getMessage(), e);
		}
		// Runs after both success and failure, so temporary files are removed even when the import
		// failed.
		if (options.isDeleteAfterImport()) {
			deleteTemporaryFiles(options);
		}
		// The status is written only here, so until this point the index holds its earlier value.
		statusIndex.setValue(id, status);
		getLogger().info("Backup import " + id + ": " + status.getStatusMessage());
	}

	/** Imports one backup file. */
	private void importBackup(File file, BackupImportOptions options, BackupImportStatus status)
			throws IOException, StorageException {
		// Project data is held in memory by project id and then store name. All of a project's
		// entries are gathered before its import starts, which creates the project before writing
		// its stores.
		Map<String, Map<String, List<byte[][]>>> projectStores = new LinkedHashMap<>();
		Map<String, ProjectInfo> projectInfos = new LinkedHashMap<>();
		try (ZipFile zip = new ZipFile(file)) {
			// This entry only marks the archive as a backup; its content is not read.
			if (zip.getEntry(BackupArchive.INFO_ENTRY) == null) {
				throw new StorageException(file.getName() + " is not a backup.");
			}
			SchemaAwareStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				String name = entry.getName();
				try (InputStream input = zip.getInputStream(entry)) {
					// Global stores are written while the archive is read, or skipped when
					// importGlobalData is off. The store name is the rest of the entry name, so
					// global/foo fills store foo.
					if (name.startsWith(BackupArchive.GLOBAL_FOLDER) && options.isImportGlobalData()) {
						BackupArchive.putAll(BackupArchive.readStore(input),
								globalStorageSystem.openStore(name.substring(BackupArchive.GLOBAL_FOLDER.length())));
					} else if (name.startsWith(BackupArchive.PROJECTS_FOLDER)) {
						readProjectEntry(name.substring(BackupArchive.PROJECTS_FOLDER.length()), input, projectInfos,
								projectStores);
					}
				}
			}
		}
		// Projects are imported in the order their infos were met. A project with stores but no
		// info is never imported, and one with info but no stores gets an empty map.
		for (ProjectInfo projectInfo : projectInfos.values()) {
			status.getProjectProgress().add(importProject(projectInfo,
					projectStores.getOrDefault(projectInfo.getId(), Map.of()), options));
		}
	}

	/** Keeps the project info or the store of the project entry (the name below the projects folder). */
	private static void readProjectEntry(String name, InputStream input, Map<String, ProjectInfo> projectInfos,
			Map<String, Map<String, List<byte[][]>>> projectStores) throws IOException, StorageException {
		// The id is the text before the first slash. For example, p1/stores/s gives project p1 and
		// rest stores/s.
		String projectId = name.substring(0, name.indexOf('/'));
		String rest = name.substring(projectId.length() + 1);
		if (rest.equals(BackupArchive.PROJECT_INFO_ENTRY)) {
			try {
				projectInfos.put(projectId,
						JsonUtils.deserializeFromJson(StringUtils.bytesToString(input.readAllBytes()), ProjectInfo.class));
			} catch (SolmeRioException e) {
				throw new StorageException("Invalid project info of " + projectId + ": " + e.getMessage(), e);
			}
		} else if (rest.startsWith(BackupArchive.STORES_FOLDER)) {
			// The store name is what follows stores/, so stores/MetaIndex.values fills
			// MetaIndex.values. Other entries in the project folder are ignored.
			projectStores.computeIfAbsent(projectId, key -> new LinkedHashMap<>())
					.put(rest.substring(BackupArchive.STORES_FOLDER.length()), BackupArchive.readStore(input));
		}
	}

	/**
	 * Imports one project: creates it from the configuration in its stores (validated unless skipped), or, if
	 * projects are not created, requires that it exists; then writes its stores.
	 */
	private BackupImportStatus.ImportProgress importProject(ProjectInfo projectInfo,
			Map<String, List<byte[][]>> stores, BackupImportOptions options) throws StorageException {
		String projectId = projectInfo.getId();
		ProjectIndex projectIndex = indexLayer.openProjectIndex();
		try {
			// The project is created before its stores are written, so the backup's entries are
			// put on top of whatever creation stored.
			if (options.isCreateProjects()) {
				ProjectConfiguration configuration = readConfiguration(projectId, stores);
				// Negating isSkipValidation turns the option into the validation flag:
				// skipValidation true means no validation.
				new ProjectCreator(indexLayer, null, Optional.empty(), EInitializationReason.PROJECT_CREATION)
						.createProject(configuration, !options.isSkipValidation(), true);
			} else if (projectIndex.getProjectWithoutAliasResolution(projectId) == null) {
				return new BackupImportStatus.ImportProgress(projectId, EBackupStatus.FAILURE,
						"Project " + projectId + " does not exist, and projects are not created.");
			}
		} catch (ProjectConfigurationException | TriggerCompilationException e) {
			// Configuration and trigger errors fail only this project. A StorageException still
			// propagates and aborts the whole import.
			return new BackupImportStatus.ImportProgress(projectId, EBackupStatus.FAILURE, e.getMessage());
		}
		SchemaAwareStorageSystem storageSystem = indexLayer.openProjectStorageSystem(projectId);
		for (Map.Entry<String, List<byte[][]>> store : stores.entrySet()) {
			// Each store of the backup is written into the project store of the same name.
			BackupArchive.putAll(store.getValue(), storageSystem.openStore(store.getKey()));
		}
		if (options.isCreateProjects()) {
			// Only created projects get the backup's project info, with deleting and reanalyzing
			// cleared. Existing projects keep their own info.
			projectInfo.setDeleting(false);
			projectInfo.setReanalyzing(false);
			projectIndex.setProject(projectInfo);
		}
		return new BackupImportStatus.ImportProgress(projectId, EBackupStatus.SUCCESS, "Imported.");
	}

	/** Returns the project configuration held in the project's stores of the backup. */
	private static ProjectConfiguration readConfiguration(String projectId, Map<String, List<byte[][]>> stores)
			throws ProjectConfigurationException {
		// The configuration is the entry of the MetaIndex values store whose key is the
		// ProjectConfiguration class name as bytes. A missing store is treated as empty.
		byte[] key = StringUtils.stringToBytes(ProjectConfiguration.class.getName());
		for (byte[][] entry : stores.getOrDefault(CONFIGURATION_STORE, new ArrayList<>())) {
			if (Arrays.equals(entry[0], key)) {
				try {
					return JsonUtils.deserializeFromJson(StringUtils.bytesToString(entry[1]), ProjectConfiguration.class);
				} catch (SolmeRioException e) {
					throw new ProjectConfigurationException("Invalid configuration of " + projectId + ": " + e.getMessage());
				}
			}
		}
		// No entry with that key fails this project rather than the whole import.
		throw new ProjectConfigurationException("The backup holds no configuration of project " + projectId + ".");
	}

	/** Deletes the imported temporary files. */
	private void deleteTemporaryFiles(BackupImportOptions options) throws StorageException {
		TemporaryFileIndex fileIndex = indexLayer.openGlobalIndex(TemporaryFileIndex.class);
		for (URI uri : options.getImportUris()) {
			// A file URI gives null here and its file is kept; only temporary files are deleted.
			String name = TemporaryFileIndexBackupTarget.getFileName(uri);
			if (name != null) {
				fileIndex.deleteFile(name);
			}
		}
	}
}
