/*
 * Serves the pre-commit limits under an older path that is hidden from the API documentation. It
 * delegates to PreCommitServerLimitService, so both paths return identical values.
 */
package com.melnevo.service.precommit;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ResourceContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.shared.data.PreCommitServerLimits;

@Path("pre-commit-server-limits")
@Hidden
public class LegacyPreCommitServerLimitService extends ApiBase {
	
	/** Shared resource context. */
	@Context
	private ResourceContext resourceContext;
	
	/** Endpoint to get the server limits for pre-commit analysis. */
	@GET
	@Operation(
			summary = "Get pre-commit server limits",
			description = "Returns the configured limits for pre-commit analysis (file count, file size, etc.).",
			tags = {
					"Pre-Commit"
			}
	)
	@Produces({
			// Unlike the newer endpoint, this one also offers XML output besides JSON.
			MediaType.APPLICATION_XML,
			MediaType.TEXT_XML,
			MediaType.APPLICATION_JSON
	})
	@RequiresNoPermission
	public PreCommitServerLimits getPreCommitServerLimits() throws StorageException {
		// ResourceContext returns a container-managed instance with its injections in place, which
		// a plain new PreCommitServerLimitService() would lack.
		return resourceContext.getResource(PreCommitServerLimitService.class).getPreCommitServerLimits();
	}
}
