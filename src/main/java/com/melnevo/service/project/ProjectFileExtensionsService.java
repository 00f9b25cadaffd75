/*
 * Gathers every file extension a project can analyze, from two sources. One is the languages of
 * the project's embedded analysis profile. The other is the "Language mapping" option of each
 * connector, parsed as pairs whose first entries yield extensions. Both sources feed one set, so
 * an extension named by a language and by a mapping appears once.
 */
package com.melnevo.service.project;

import com.melnevo.core.migration.EMelnevoVersion;

import eu.cqse.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.StringValuePairListOptionDescriptor;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * GET service that lists all file extensions that can be analyzed with a project
 */
@Path("api/projects/{project}/file-extensions")
public class ProjectFileExtensionsService extends ApiBase {

	/**
	 * Gets the file extensions of the project's languages and of the connectors' language mappings.
	 */
	@GET
	@Operation(summary = "Get project file extensions", description = "Returns a list of file extensions a project has been configured for", tags = "Project")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@PublicApi(since = EMelnevoVersion.VERSION_5_5_1)
	public Set<String> getFileExtensions(@PathParam("project") String projectIdOrAlias) throws StorageException {
		// The alias is resolved once, and the resulting id is used for both the language lookup
		// and the configuration lookup.
		String projectId = getIndexLayer().openProjectIndex().resolveAlias(projectIdOrAlias);
		// Languages come only from an embedded profile; without one this list is empty and only
		// connector mappings contribute.
		List<ELanguage> projectLanguages = ProjectLanguagesServiceUtils.getProjectLanguages(getIndexLayer(),
				projectId);
		Set<String> extensions = new HashSet<>();
		for (ELanguage language : projectLanguages) {
			extensions.addAll(Arrays.asList(language.getFileExtensions()));
		}

		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(projectId,
				getIndexLayer());
		UnmodifiableList<ConnectorConfiguration> connectors = projectConfiguration.getConnectors();
		for (ConnectorConfiguration connector : connectors) {
			// Connectors whose option is absent or empty add nothing and are skipped.
			String languageMappingOption = connector.getOptionValue("Language mapping");
			if (StringUtils.isEmpty(languageMappingOption)) {
				continue;
			}
			extensions.addAll(extractFileExtensions(languageMappingOption));
		}

		return extensions;
	}

	/**
	 * Parses the option into pairs and reads only the first entry of each. For each first entry,
	 * getLastPart with '.' yields the text after the last dot, and an empty result is dropped.
	 */
	private static Set<String> extractFileExtensions(String languageMappingOption) throws StorageException {
		try {
			Set<String> extensions = new HashSet<>();
			PairList<String, String> mappings = StringValuePairListOptionDescriptor
					.parseFromString(languageMappingOption);
			for (String mapping : mappings.extractFirstList()) {
				String extension = StringUtils.getLastPart(mapping, '.');
				if (!StringUtils.isEmpty(extension)) {
					extensions.add(extension);
				}
			}
			return extensions;
		} catch (ProjectConfigurationException e) {
			// A malformed mapping is rethrown as a StorageException, so one bad connector option
			// fails the whole request.
			throw new StorageException(e);
		}
	}
}
