/*
 * Exposes the configured pre-commit limits without requiring any permission. It reads the same
 * precommit.limit.options server option that PreCommitLimitsChecker enforces and returns it as
 * PreCommitServerLimits.
 */
package com.melnevo.service.precommit;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.precommit.PreCommitLimitsOption;

import io.swagger.v3.oas.annotations.Operation;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.shared.data.PreCommitServerLimits;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Server integration point to return the configured limits for pre-commit analysis.
 */
@Path("api/pre-commit/server-limits")
public class PreCommitServerLimitService extends ApiBase {

	/** Get the defined limits for pre-commit analysis. */
	@GET
	@RequiresNoPermission
	@Operation(
			summary = "Get pre-commit server limits",
			description = "Returns the configured limits for pre-commit analysis (file count, file size, etc.).",
			tags = {
					"Pre-Commit"
			}
	)
	@PublicApi(since = EMelnevoVersion.VERSION_5_6_0)
	public PreCommitServerLimits getPreCommitServerLimits() throws StorageException {
		// The option is read through the global ServerOptionIndex rather than a project index, so
		// the returned limits are the same for every project.
		ServerOptionIndex serverOptionIndex =
				getGlobalStorageSystem().openGlobalIndex(ServerOptionIndex.class, null);
		PreCommitLimitsOption preCommitLimitsOption =
				ServerOptionRegistry.getInstance().getServerOption("precommit.limit.options", PreCommitLimitsOption.class, serverOptionIndex);

		// The file size is converted to bytes with the same parseDataSize call the checker uses,
		// so clients see the threshold that is actually compared. The time limit stays in seconds,
		// and the file count is passed through unchanged.
		return new PreCommitServerLimits(preCommitLimitsOption.fileCount, FileSystemUtils.parseDataSize(preCommitLimitsOption.fileSize),
				preCommitLimitsOption.timeLimit);
	}
}
