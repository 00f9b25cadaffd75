/*
 * Builds the configuration template for a set of languages and analysis tools in response to a
 * global GET request. Languages are parsed by the language-aware base class, and tools are parsed
 * from the comma-separated "tools" parameter. The template comes from the configuration registry.
 * If a profile name is given, that analysis profile's settings are applied as the template's
 * defaults. Configuration and storage errors, as well as an unknown profile name, surface as
 * InternalServiceException.
 */
package com.melnevo.service.project;

import com.melnevo.index.configuration.AnalysisProfileUtils;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Returns the {@link ConfigurationTemplate} for the requested set of languages.
 */
@ASolmeRioService(id = "config-template", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Returns the configuration template for a given language.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "ConfigurationTemplate", description = "Returns the template.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = ConfigurationTemplateService.TOOLS_PARAMETER, required = false, description = "Contains the (non-empty) list of analysis tools (EAnalysisTool) separated by comma."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = ConfigurationTemplateService.PROFILE_PARAMETER, required = false, description = "Optional name of a profile to edit. All default values in the returned template are obtained from the settings in the given profile") })
public class ConfigurationTemplateService extends LanguageAwareServiceBase {

	/** Parameter that contains the {@link EAnalysisTool} selection. */
	public static final String TOOLS_PARAMETER = "tools";

	/** Parameter that contains the name of an analysis profile to read default settings from. */
	public static final String PROFILE_PARAMETER = "profile";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException {
		Set<ELanguage> languages = parseLanguages(query);
		// The notEmpty flag is passed as true, matching the parameter documentation that calls for
		// a non-empty tool list; "tool" is the label passed for the parsed items.
		Set<EAnalysisTool> tools = parseEnumList(EAnalysisTool.class, TOOLS_PARAMETER, "tool",
				/* notEmpty */true, query);

		try {
			SchemaAwareStorageSystem globalStorageSystem = getGlobalStorageSystem();
			// The registry creates the template for exactly the parsed languages and tools, with
			// the global storage system as context.
			ConfigurationTemplate template = ConfigRegistry
					.getInstance()
					.createConfigurationTemplate(languages, tools, globalStorageSystem);

			String analysisProfileName = query.getStringParameter(PROFILE_PARAMETER);
			// If the profile parameter is absent or empty, the template keeps the registry's
			// defaults.
			if (!StringUtils.isEmpty(analysisProfileName)) {
				// The template's defaults are overwritten from the named profile, which is read
				// from the same global storage system.
				AnalysisProfileUtils.initDefaultsFromProfile(template, getAnalysisProfile(analysisProfileName),
						globalStorageSystem);
			}

			return serializeObjectToHttp(template, query);
		} catch (ProjectConfigurationException | StorageException e) {
			// Both checked exceptions are wrapped, so the client sees an internal service error
			// rather than a bad request.
			throw new InternalServiceException(e);
		}
	}

	/** Returns the named analysis profile. */
	private AnalysisProfile getAnalysisProfile(String analysisProfileName)
			throws StorageException, InternalServiceException {
		// The profile is looked up by name in the global analysis profile index; a null result
		// means no profile has that name.
		AnalysisProfile analysisProfile = openGlobalIndex(AnalysisProfileIndex.class, null).getValue(
				analysisProfileName);
		if (analysisProfile == null) {
			throw new InternalServiceException("No such analysis profile: " + analysisProfileName);
		}
		return analysisProfile;
	}
}
