/*
 * Returns, as plain text, the Jira projects that one stored set of external credentials can reach.
 * The path names a credentials entry. The method looks it up in the global credentials index and
 * passes its URI, user name and password to the Jira helper. It then formats each returned key and
 * name pair into one comma-separated line under a heading that repeats the credentials name.
 */
package com.melnevo.service.debug;

import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.jira.JiraHttpUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

@Path("api/debug/accessible-jira-projects/{credentialsName}")
public class DebugListJiraProjectsService extends ApiBase {

	@GET
	@Operation(
			summary = "Returns a list of all Jira project names that can be accessed by Melnevo's Jira user",
			tags = "Debugging"
	)
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_PLAIN)
	public String getAllJiraProjects(
			@Parameter(description = "The name of the external credential entry (set in Web UI upon creation)") @PathParam("credentialsName") String credentialsName)
			throws StorageException, BugTrackerException {
		// An empty name is rejected before any index is opened, so such a request never reaches
		// storage.
		if (StringUtils.isEmpty(credentialsName)) {
			throw new BadRequestException("Please specify the credentials name");
		}

		ExternalCredentialsIndex credntials = getGlobalStorageSystem().openGlobalIndex(ExternalCredentialsIndex.class,
				null);
		ExternalCredentials externalCredentials = credntials.getExternalCredentials(credentialsName);
		// A name with no stored entry ends in a 400 response, which also keeps the fields read
		// below from being accessed on null.
		if (externalCredentials == null) {
			throw new BadRequestException("No credentials found for name " + credentialsName);
		}

		Map<String, String> projects = JiraHttpUtils.getProjectNamesByKey(new ArrayList<>(), externalCredentials.uri,
				externalCredentials.username, externalCredentials.password);
		// Each map entry becomes text of the form KEY(name): key ABC with name Alpha gives
		// ABC(Alpha). The pieces are then joined with commas and no spaces.
		List<String> projectRepresentations = CollectionUtils.map(projects.entrySet(),
				entry -> entry.getKey() + "(" + entry.getValue() + ")");
		return "Jira projects accessible by Melnevo's Jira user for account '" + credentialsName + "':\n"
				+ StringUtils.concat(projectRepresentations, ",");
	}

}
