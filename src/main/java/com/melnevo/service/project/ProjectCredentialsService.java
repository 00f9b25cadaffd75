package com.melnevo.service.project;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Lists project IDs with their assigned credentials and external credentials. */
@ASolmeRioService(id = "get-project-credentials-usage", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Returns the names of credentials that are assigned to a given Melnevo project.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "ExternalCredentialsUsageInfo", description = "Returns the mapping from projects to used credentials.")
public class ProjectCredentialsService extends SolmeRioServiceBase {

	/**
	 * DTO containing mapping between external credentials and project IDs
	 * where they are used.
	 */
	@ExportToTypeScript
	public static class ExternalCredentialsUsageInfo {

		/**
		 * True, if some requested projects could not be included in the result
		 * because the user does not have view permission for them.
		 */
		@JsonProperty("projectsMissingBecauseOfPermissions")
		private boolean projectsMissingBecauseOfPermissions;

		/**
		 * If true, at least one requested project was not included because
		 * it was not found or was being deleted or re-analyzed.
		 */
		@JsonProperty("hadProjectsInReanalysisState")
		private boolean hadProjectsInReanalysisState;

		/**
		 * The mapping from external credential ids to projects where they are
		 * used.
		 */
		@JsonProperty("credentialToProjects")
		private final Map<String, List<String>> credentialToProjects = new HashMap<>();
	}

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException, UnauthorizedException {
		// Administrative access is required first. Per-project VIEW permission is checked again
		// for each requested project.
		getPermissions().checkAccessAdministrativeServices();

		// Only POST is accepted, because the project list is read from the request body.
		query.checkMethod(EHttpMethod.POST);
		ExternalCredentialsUsageInfo result = new ExternalCredentialsUsageInfo();

		fillResult(getQueryString(query), result);

		return serializeObjectToHttp(result, query);
	}

	/**
	 * Retrieves the content {@link HttpQuery}, clean it up and decode it.
	 *
	 * @return The cleaned-up and decoded HTTP post content.
	 */
	private String getQueryString(HttpQuery query) {
		String queryString = HttpRequestUtils.cleanHTTPPostContent(query.getContent());
		try {
			// If decoding fails, the error is logged and the cleaned but undecoded text is used.
			queryString = URLDecoder.decode(queryString, "UTF-8");
		} catch (UnsupportedEncodingException uee) {
			getLogger().error("Could not decode POSTed content.", uee);
		}
		return queryString;
	}

	/** Fill result mapping with data from post content. */
	private void fillResult(String query, ExternalCredentialsUsageInfo result) throws StorageException {
		// An empty body yields an empty mapping with both flags false.
		if (query.isEmpty()) {
			return;
		}

		// The body is a comma-separated list of project ids or aliases, for example "a,b". Entries
		// are not trimmed, and a duplicated entry is processed twice.
		List<String> projects = Arrays.asList(query.split(","));
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		// The loop reads these entries by the same index as projects and treats null as an unknown
		// project.
		List<String> projectIds = new ArrayList<>();
		for (String project : projects) {
			projectIds.add(projectIndex.resolveAlias(project));
		}
		List<ProjectInfo> projectEntries = projectIndex.getValues(projectIds);
		for (int i = 0; i < projects.size(); i++) {
			String project = projects.get(i);
			ProjectInfo projectEntry = projectEntries.get(i);
			// An unknown project and one being deleted or re-analyzed are reported through the
			// same flag.
			if (projectEntry == null || projectEntry.isDeletingOrReanalyzing()) {
				result.hadProjectsInReanalysisState = true;
				continue;
			}

			// The existence check comes first, so an unknown project sets the re-analysis flag
			// even when the user lacks permission.
			if (!getPermissions().userHasProjectPermission(project, EProjectPermission.VIEW)) {
				result.projectsMissingBecauseOfPermissions = true;
				continue;
			}
			ProjectConfiguration projectConfig = ProjectServiceUtils
					.retrieveProjectConfig(projectIndex.resolveAlias(project), getIndexLayer());
			for (String accountIdentifier : extractAccountIdentifiers(projectConfig)) {
				result.credentialToProjects.computeIfAbsent(accountIdentifier, x -> new ArrayList<>())
						.add(project);
			}
		}
	}

	/**
	 * Extracts all external credential identifiers referenced by the given
	 * project.
	 */
	private static List<String> extractAccountIdentifiers(ProjectConfiguration projectConfig) {
		// The set keeps a project from being listed twice for one credential used by several
		// connectors. The order of the returned list is unspecified.
		Set<String> accountIdentifiers = new HashSet<>();

		for (ConnectorConfiguration connector : projectConfig.getConnectors()) {
			// Connectors without an "Account" option do not contribute.
			String accountIdentifier = connector.getOptionValue("Account");
			if (accountIdentifier != null) {
				accountIdentifiers.add(accountIdentifier);
			}
		}
		return new ArrayList<>(accountIdentifiers);
	}
}
