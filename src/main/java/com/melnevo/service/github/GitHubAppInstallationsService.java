/*
 * Serves a GET endpoint that asks the GitHub client from the base class for the installations
 * visible to the current user's OAuth token and returns them as one JSON object, together with the
 * app's URL name. Each installation is reduced to its numeric id and account name through two
 * nested DTOs, whose JsonProperty names fix the JSON keys the client receives.
 */
package com.melnevo.service.github;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.github.GithubMachineManClient;
import com.melnevo.core.authenticate.github.dto.Installation;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.EComplexPermission;
import org.solmerio.engine.service.api.authorization.RequiresComplexPermission;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Lists installations for the current user */
@Path("api/github/app-installations")
public class GitHubAppInstallationsService extends GitHubServiceBase {

	/**
	 * Needs the repositories-perspective permission; the result is serialized with the keys
	 * urlName and installations.
	 */
	@GET
	@RequiresComplexPermission(EComplexPermission.MAY_ACCESS_REPOSITORIES_PERSPECTIVE)
	@Operation(summary = "Get GitHub App Infos", description = "Returns information about the installed GitHub Apps the current user has access to.", tags = {
			"Repositories" })
	public AppInstallationInfo getInstallations() throws ServiceException, StorageException, ServiceCallException {
		GithubMachineManClient githubMachineManClient = getGithubMachineManClient();
		// The lookup uses the user's own token, so the list reflects what that user can reach
		// rather than every installation of the app.
		List<Installation> userInstallations = githubMachineManClient.getUserInstallations(getOAuthToken().getToken());

		List<AppInstallation> appInstallations = CollectionUtils.map(userInstallations,
				installation -> new AppInstallation(installation.getId(), installation.getAccountName()));

		// urlName comes from the application description rather than from any installation, so it
		// is the same value for every entry in the list.
		return new AppInstallationInfo(getGitHubApplicationDescription().getUrlName(), appInstallations);
	}

	/** A class that holds all app installations */
	@ExportToTypeScript
	protected static class AppInstallationInfo {
		@JsonProperty("urlName")
		protected final String urlName;
		@JsonProperty("installations")
		protected final List<AppInstallation> installations;

		private AppInstallationInfo(String urlName, List<AppInstallation> installations) {
			this.urlName = urlName;
			this.installations = installations;
		}
	}

	/** A class that holds one app installation */
	@ExportToTypeScript
	protected static class AppInstallation {
		@JsonProperty("id")
		protected final long id;

		/**
		 * Holds the installation's account name, which may belong to a user or to an organization.
		 */
		@JsonProperty("userOrOrganization")
		protected final String userOrOrganization;

		private AppInstallation(long id, String userOrOrganization) {
			this.id = id;
			this.userOrOrganization = userOrOrganization;
		}
	}
}
