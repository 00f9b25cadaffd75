package com.melnevo.service.admin.backup;

import com.melnevo.index.backup.BackupLocationInfo;
import com.melnevo.index.backup.tempfile.TemporaryFileIndexBackupTarget;
import com.melnevo.index.backup.write.BackupExportOptions;
import com.melnevo.index.backup.write.BackupExportStatus;
import com.melnevo.index.backup.write.BackupExportStatusIndex;
import com.melnevo.index.backup.write.BackupExportTrigger;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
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
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The actual export service that allows you to export a backup.
 */
@ASolmeRioService(id = "export-backup", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Allows exporting a Melnevo backup.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "The file as ZIP, or, if backup-path is provided, the server path to which it was saved.", description = "Initiates the backup. Project names may also be added as JSON string list in the body.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = {EHttpMethod.POST}, name = BackupExportService.INCLUDE_GLOBAL_PARAMETER, description = "Selects whether to include global data in the project."),
		@ASolmeRioServiceParameterDoc(methods = {EHttpMethod.POST}, name = BackupExportService.INCLUDE_PROJECT_PARAMETER_PREFIX, description = "Selects whether to include the project. The parameter must be extended by the project name."),
		@ASolmeRioServiceParameterDoc(methods = {EHttpMethod.POST}, name = BackupExportService.USE_LOCAL_CRYPTO_KEY_PARAMETER, description = "Selects whether to use the local key (if configured) instead of Melnevo's default "
				+ "key for encryption."),
		@ASolmeRioServiceParameterDoc(name = "backup-path", description = "The backup path. If this is not set, a new internal path will be generated."),
})
public class BackupExportService extends SolmeRioServiceBase {

	/** The name of the parameter that controls the inclusion of global data. */
	public static final String INCLUDE_GLOBAL_PARAMETER = "backup-global";

	/** The prefix of the parameter that controls which projects to include. */
	public static final String INCLUDE_PROJECT_PARAMETER_PREFIX = "include-project-";

	/** The name of the parameter that selects whether to use the local crypto key */
	public static final String USE_LOCAL_CRYPTO_KEY_PARAMETER = "use-local-crypto-key";

	// Reads the options, checks permissions, stores the export status under a generated id and
	// schedules the export trigger with that id. The trigger finds its options through the id, so
	// the status key and the job parameter must stay the same value. The id is returned to the
	// caller as text.
	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		query.checkMethod(EHttpMethod.POST);

		boolean includeGlobalData = isCheckboxParameterSet(query, INCLUDE_GLOBAL_PARAMETER);
		Set<String> includedProjects = getIncludedProjects(query);
		boolean useLocalCryptoKey = isCheckboxParameterSet(query, USE_LOCAL_CRYPTO_KEY_PARAMETER);

		// Checked before anything is stored or scheduled, so a denied request leaves no status
		// entry and no job behind.
		getPermissions().checkBackupPermissions(includeGlobalData, includedProjects);

		String id = determineId(includeGlobalData, includedProjects);
		// Without a backup path, the backup is written to a temporary file; a directory
		// path gets the backup id appended
		String backupPath = query.getStringParameter("backup-path", "");
		if (StringUtils.isEmpty(backupPath)) {
			backupPath = TemporaryFileIndexBackupTarget.buildURI(id).toString();
		} else if (Files.isDirectory(Paths.get(backupPath))) {
			backupPath = FilenameUtils.concat(backupPath, id);
		}

		BackupExportOptions exportOptions = new BackupExportOptions().setExportGlobalData(includeGlobalData)
				.setBackupTarget(backupPath);
		includedProjects.forEach(exportOptions::addIncludedProject);
		exportOptions.setUseLocalCryptoKey(useLocalCryptoKey);

		// store the export status so the export trigger can pick up the options
		openGlobalIndex(BackupExportStatusIndex.class, null).setValue(id, new BackupExportStatus(exportOptions));

		// Scheduled only after the status is stored, because the trigger looks up its options by
		// this id.
		SchedulerCommunicator.scheduleExternalJob(getIndexLayer(),
				new JobDescriptor("##maintenance##", BackupExportTrigger.class, null, id,
						"Scheduled due to backup export '" + id + "'.")
		);

		return createTextResult(id);
	}

	// Builds the id as prefix + "-backup_" + the formatted current time. For example, only project
	// "foo" without global data gives "foo-backup_<time>"; anything else gives
	// "melnevo-backup_<time>".
	private static String determineId(boolean includeGlobalData, Set<String> includedProjects) {
		String date = LocalDateTime.now().format(BackupLocationInfo.BACKUP_DATE_TIME_FORMATTER);
		String prefix = "melnevo";
		// Only a single project without global data names the backup. An empty set, several
		// projects or included global data keep the "melnevo" prefix.
		if (includedProjects.size() == 1 && !includeGlobalData) {
			prefix = CollectionUtils.getAny(includedProjects);
		}
		return prefix + "-backup_" + date;
	}

	// Collects project names from parameters of the form "include-project-<name>" whose checkbox
	// is set; "include-project-foo" yields "foo". Prefixed parameters that are not set are
	// skipped. With no such parameters the set is empty.
	private static Set<String> getIncludedProjects(HttpQuery query) {
		Set<String> includedProjects = new HashSet<>();
		for (String parameter : query.getParameters().keySet()) {
			if (parameter.startsWith(INCLUDE_PROJECT_PARAMETER_PREFIX)
					&& isCheckboxParameterSet(query, parameter)) {
				includedProjects.add(StringUtils.stripPrefix(parameter, INCLUDE_PROJECT_PARAMETER_PREFIX));
			}
		}
		return includedProjects;
	}
}
