/*
 * Serves a plain-text list of every organization or user name held in the GitHub installation
 * index, one name per line, to callers with the administrative-services global permission.
 */
package com.melnevo.service.webhook;

import com.melnevo.index.repository.git.github.GitHubInstallationIndex;

import io.swagger.v3.oas.annotations.Operation;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

/** Debugging service for listing GitHub installations. */
@Path("api/debug/github/app-installations/list")
public class GitHubInstallationsService extends ApiBase {

	/** Lists known organizations and users with installations. */
	@GET
	@Operation(summary = "Returns GitHub installations.", description = "Lists all known organizations/users with installations of the GitHub app.", tags = {
			"Voting Connectors", "Debugging" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String listGitHubInstallations() throws StorageException {
		// The index is opened again on every call, so each response reflects the index as it is at
		// request time.
		GitHubInstallationIndex installationIndex = openGlobalIndex(GitHubInstallationIndex.class, null);

		StringBuilder builder = new StringBuilder();
		// Every name gets a trailing newline, including the last one, and an index with no entries
		// yields an empty string.
		for (String organizationOrUser : installationIndex.listInstalledOrganizationsOrUsers()) {
			builder.append(organizationOrUser).append("\n");
		}
		return builder.toString();
	}
}
