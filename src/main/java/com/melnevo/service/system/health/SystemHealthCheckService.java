/*
 * Runs the requested health checks, or all of them when none are named, and writes one line per
 * result. A summary line with the worst status and its ordinal, labelled as a return code, is
 * placed first. No login is required. When critical-only is set, only entries ranked CRITICAL or
 * higher appear and count toward the summary.
 */
package com.melnevo.service.system.health;

import com.melnevo.core.migration.EMelnevoVersion;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.lib.commons.collections.Pair;

/** Provides status related to the system health. */
@Path("api/health-check")
public class SystemHealthCheckService extends ApiBase {

	@GET
	@PublicApi(since = EMelnevoVersion.VERSION_5_5_0)
	@RequiresNoLogin(description = "No login required to perform monitoring.")
	@Operation(summary = "Get system health status", description = "Retrieves a log of system health status information.",
			tags = "Monitoring", responses = {
			@ApiResponse(responseCode = "400", description = "Unknown system health check(s) requested.")
	})
	public String getHealthStatus(
			@Parameter(description = "List of system health checks to perform")
			@QueryParam("check")
			List<String> checkParameters,
			@Parameter(description = "Determines if only critical health check entries should be returned")
			@QueryParam("critical-only") boolean criticalOnly) throws StorageException {

		// Unknown check names end the request with a 400 error before any check runs.
		StringBuilder resultBuilder = new StringBuilder();
		List<ESystemHealthCheck> checks = SystemHealthUtils.determineChecksOrMetrics(checkParameters,
				ESystemHealthCheck.class);

		// Starting at OK means a run that keeps no entries still reports OK, with OK's ordinal as
		// the code.
		EHealthCheckStatus worst = EHealthCheckStatus.OK;

		for (ESystemHealthCheck check : checks) {
			Pair<EHealthCheckStatus, String> result = check.performCheck(getServiceInfo());
			EHealthCheckStatus status = result.getFirst();
			// Skipped entries do not update worst, so with criticalOnly the summary reflects only
			// the entries that are shown.
			if (criticalOnly && status.ordinal() < EHealthCheckStatus.CRITICAL.ordinal()) {
				continue;
			}

			// The line reads, for example, "DISK WARNING - Disk space for directory /data is below
			// 2 GB".
			resultBuilder.append(check + " " + status + " - " + result.getSecond() + "\n");

			if (status.ordinal() > worst.ordinal()) {
				worst = status;
			}
		}

		// The summary is built last but returned first, which is why the result lines were
		// collected in a separate builder.
		String summary = "Status summary: " + worst + " (RC: " + worst.ordinal() + ")\n";
		return summary + resultBuilder.toString();
	}
}
