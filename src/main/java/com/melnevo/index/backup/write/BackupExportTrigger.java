/*
 * A job trigger that loads a BackupExportStatus by the id in the job argument and resolves the
 * included projects. It then writes one ZIP: an info entry, the global stores if requested, and
 * then each project's info and stores. resolveProjects runs as an argument before writeBackup
 * opens any output, so an unknown project fails the export before the target is created. The
 * outcome, success with the target or failure with the message, is saved back to the status index
 * under the same id.
 */
package com.melnevo.index.backup.write;

import com.melnevo.index.backup.BackupArchive;
import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.TemporaryFileIndex;
import com.melnevo.index.backup.read.BackupImportStatusIndex;
import com.melnevo.index.backup.tempfile.TemporaryFileIndexBackupTarget;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.ProjectTriggerBase;
import org.solmerio.engine.index.run.worker.WorkerIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Writes the backup export whose id is the argument of the job, with the options stored under that id in the
 * {@link BackupExportStatusIndex}, and records there how it went. See {@link BackupArchive} for the layout.
 */
public class BackupExportTrigger extends ProjectTriggerBase {

	/**
	 * The indexes whose stores the global data leaves out: the projects travel with the projects, and the state of
	 * backups, temporary files and workers belongs to this process.
	 */
	private static final List<Class<?>> EXCLUDED_GLOBAL_INDEXES = List.of(ProjectIndex.class,
			BackupExportStatusIndex.class, BackupImportStatusIndex.class, TemporaryFileIndex.class, WorkerIndex.class);

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		String id = job.getArgument();
		BackupExportStatusIndex statusIndex = indexLayer.openGlobalIndex(BackupExportStatusIndex.class);
		BackupExportStatus status = statusIndex.getValue(id);
		// Without a stored status there are no options and nowhere to record the outcome, so the
		// job only logs the problem and returns.
		if (status == null) {
			getLogger().error("There is no backup export " + id + ".");
			return;
		}
		BackupExportOptions options = status.getOptions();
		if (options.isUseLocalCryptoKey()) {
			getLogger().warn("No local crypto key is configured: backup " + id + " holds the data as stored.");
		}
		try {
			writeBackup(id, options, resolveProjects(options), status);
			status.setStatus(EBackupStatus.SUCCESS, "Backup written to " + options.getBackupTarget());
			getLogger().info("Backup " + id + " written to " + options.getBackupTarget());
		} catch (IOException | StorageException e) {
			status.setStatus(EBackupStatus.FAILURE, "Backup export failed: " + e.getMessage());
			getLogger().error("Backup export " + id + " failed: " + e.getMessage(), e);
		}
		// Reached after both success and IO or storage failure. Any other exception skips this
		// line and leaves the stored status unchanged.
		statusIndex.setValue(id, status);
	}

	/** Writes the backup of the global data (if asked for) and the projects to the target. */
	private void writeBackup(String id, BackupExportOptions options, List<ProjectInfo> projects,
			BackupExportStatus status) throws StorageException, IOException {
		// Resources close in reverse order. Closing the ZipOutputStream writes the archive's
		// central directory before the underlying stream is closed.
		try (OutputStream output = openTarget(options.getBackupTarget());
				ZipOutputStream zip = new ZipOutputStream(output)) {
			// The info entry comes first and records the export id, whether global data is
			// included, the project ids and the creation time in milliseconds.
			zip.putNextEntry(new ZipEntry(BackupArchive.INFO_ENTRY));
			// Map.of rejects null values, so a null id here would throw NullPointerException.
			zip.write(StringUtils.stringToBytes(JsonUtils.serializeToJSON(Map.of("id", id, "globalData",
					options.isExportGlobalData(), "projects", projects.stream().map(ProjectInfo::getId).toList(),
					"createdOn", System.currentTimeMillis()))));
			// Global stores are written to the archive before any project.
			if (options.isExportGlobalData()) {
				writeGlobalData(zip);
			}
			for (ProjectInfo project : projects) {
				writeProject(project, zip);
				// The id is recorded only after all of the project's stores are written.
				status.getExportedProjects().add(project.getId());
			}
		}
	}

	/** Returns the included projects; throws if one does not exist. */
	private List<ProjectInfo> resolveProjects(BackupExportOptions options) throws StorageException {
		ProjectIndex projectIndex = indexLayer.openProjectIndex();
		List<ProjectInfo> projects = new ArrayList<>();
		// Entries may be ids or aliases and are resolved through the project index. The first
		// unknown entry throws, so nothing is written if any listed project is missing.
		for (String project : options.getIncludedProjects()) {
			ProjectInfo projectInfo = projectIndex.resolveProject(project);
			if (projectInfo == null) {
				throw new StorageException("Project " + project + " does not exist.");
			}
			projects.add(projectInfo);
		}
		return projects;
	}

	/** Writes the global stores, but those of the excluded indexes. */
	private void writeGlobalData(ZipOutputStream zip) throws StorageException, IOException {
		SchemaAwareStorageSystem storageSystem = indexLayer.openGlobalStorageSystem();
		for (String storeName : storageSystem.getStoreNames()) {
			// A store belongs to an excluded index when its name starts with that index's simple
			// class name plus a dot. For example, "WorkerIndex.jobs" is skipped while
			// "UserIndex.users" is written.
			if (EXCLUDED_GLOBAL_INDEXES.stream().noneMatch(index -> storeName.startsWith(index.getSimpleName() + "."))) {
				// Each kept store becomes one entry under the global folder, named after the
				// store.
				zip.putNextEntry(new ZipEntry(BackupArchive.GLOBAL_FOLDER + storeName));
				BackupArchive.writeStore(storageSystem.openStore(storeName), zip);
			}
		}
	}

	/** Writes the project's info and all its stores. */
	private void writeProject(ProjectInfo project, ZipOutputStream zip) throws StorageException, IOException {
		// Each project gets a folder named by its id, so entries of different projects cannot
		// clash.
		String folder = BackupArchive.PROJECTS_FOLDER + project.getId() + "/";
		zip.putNextEntry(new ZipEntry(folder + BackupArchive.PROJECT_INFO_ENTRY));
		// The project's info is written as JSON first in its folder and is followed by one entry
		// per store.
		zip.write(StringUtils.stringToBytes(JsonUtils.serializeToJSON(project)));
		SchemaAwareStorageSystem storageSystem = indexLayer.openProjectStorageSystem(project.getId());
		for (String storeName : storageSystem.getStoreNames()) {
			zip.putNextEntry(new ZipEntry(folder + BackupArchive.STORES_FOLDER + storeName));
			BackupArchive.writeStore(storageSystem.openStore(storeName), zip);
		}
	}

	/** Opens the target for writing: a temporary file or a file path. */
	private OutputStream openTarget(String target) throws StorageException, IOException {
		// "tempfile:x" is written through the TemporaryFileIndex as file "x". Every other string,
		// including one starting with "file:", is taken literally as a path.
		if (target.startsWith(TemporaryFileIndexBackupTarget.SCHEME + ":")) {
			return indexLayer.openGlobalIndex(TemporaryFileIndex.class)
					.writeFile(TemporaryFileIndexBackupTarget.getFileName(URI.create(target)));
		}
		File file = new File(target);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		// FileOutputStream replaces any existing file at that path.
		return new FileOutputStream(file);
	}
}
