/*
 * Checks an upload against the limits in the server option precommit.limit.options: file count,
 * per-file size, and minimum time between uploads by one user to one project. Each failed check
 * appends a readable message, so an empty list means every limit holds. The time check runs
 * regardless of the other results. When it passes, it records now as that user's last upload, so
 * each call counts as an upload attempt.
 */
package com.melnevo.service.precommit;

import com.melnevo.index.precommit.PreCommitLimitsOption;
import com.melnevo.index.precommit.PreCommitUserInfoIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Implements checks if pre-commit uploads violate the limits defined in option {@link PreCommitLimitsOption}.
 */
public class PreCommitLimitsChecker {

	/**
	 * Checking methods returns a list of reasons why the current upload caused a violation of one or multiple limits.
	 */
	public static List<String> getLimitViolations(String currentUser, String project, PreCommitUploadData data,
			SchemaAwareStorageSystem globalStorage) throws StorageException {

		List<String> reasons = new ArrayList<>();
		ServerOptionIndex serverOptionIndex =
				globalStorage.openGlobalIndex(ServerOptionIndex.class, null);
		PreCommitLimitsOption limits =
				ServerOptionRegistry.getInstance().getServerOption("precommit.limit.options", PreCommitLimitsOption.class, serverOptionIndex);

		checkFileCountLimit(reasons, data, limits);

		checkFileSizeLimit(reasons, data, limits);

		checkTimeLimit(reasons, limits, currentUser, project, globalStorage);

		return reasons;
	}

	private static void checkTimeLimit(List<String> reasons, PreCommitLimitsOption limits, String currentUser, String project,
			SchemaAwareStorageSystem globalStorage) throws StorageException {
		PreCommitUserInfoIndex preCommitUserInfoIndex =
				globalStorage.openGlobalIndex(PreCommitUserInfoIndex.class, null);
		OptionalLong lastPreCommit = preCommitUserInfoIndex.getLastUpload(currentUser, project);

		long now = DateUtils.getNow().getTime();
		// timeLimit is in seconds; for example, 60 gives 60000 ms, and an upload 30000 ms after
		// the previous one is rejected because 30000 < 60000.
		int timeLimitInMilliseconds = limits.timeLimit * 1000;
		// With no recorded upload the check passes. A rejected attempt does not update the stored
		// time, so the wait counts from the last accepted upload.
		if (lastPreCommit.isPresent() && now - lastPreCommit.getAsLong() < timeLimitInMilliseconds) {
			reasons.add("Pre-Commit is limited to use every " + limits.timeLimit + "s. You used it last time for "
					+ project + " at " + DateUtils.getUiFormattedDateString(lastPreCommit.getAsLong()));
		} else {
			preCommitUserInfoIndex.setLastUpload(currentUser, project, now);
		}
	}

	private static void checkFileSizeLimit(List<String> reasons, PreCommitUploadData data, PreCommitLimitsOption limits) {
		long fileSizeLimitInBytes = FileSystemUtils.parseDataSize(limits.fileSize);
		for (Map.Entry<String, String> entry : data.getUniformPathToContentMap().entrySet()) {
			// Size is the byte length from String.getBytes() in the platform default charset, so
			// multi-byte characters count more than once. For example, 1500 bytes is reported as
			// 1.5 kB.
			int fileSize = entry.getValue().getBytes().length;
			if (fileSize > fileSizeLimitInBytes) {
				reasons.add("File " + entry.getKey() + " is with " + fileSize / 1000.0 + " kB too large. "
						+ "The maximum allowed filesize is " + limits.fileSize + ".");
			}
		}
	}

	private static void checkFileCountLimit(List<String> reasons, PreCommitUploadData data, PreCommitLimitsOption limits) {
		// Deleted paths count alongside changed ones. For example, 3 deleted plus 8 changed is 11,
		// which violates a limit of 10; a count exactly at the limit passes.
		int fileCount = data.getDeletedUniformPaths().size() + data.getUniformPathToContentMap().size();
		if (fileCount > limits.fileCount) {
			reasons.add("Too many files. This Pre-Commit contains " + fileCount + " files, but only "
					+ limits.fileCount + " are allowed.");
		}
	}
	
}
