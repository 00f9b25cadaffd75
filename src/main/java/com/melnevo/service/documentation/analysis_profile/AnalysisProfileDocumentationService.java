/*
 * Produces a Markdown document for a named analysis profile and returns it as a file download. The
 * request handler gathers five inputs in order: the profile from the global index, an optional
 * language, a configuration template for the profile's languages and tools, a map of checks that
 * support at least one of those languages, and per-tool include patterns. The patterns come from
 * query parameters named after each tool. All five go to a documentation builder, whose result is
 * laid out as Markdown. A builder failure becomes an internal service error that names the
 * profile.
 */
package com.melnevo.service.documentation.analysis_profile;

import com.melnevo.service.documentation.DocumentationBuilderException;
import com.melnevo.service.documentation.layout.Layouter;
import com.melnevo.service.documentation.layout.MarkdownLayout;

import eu.cqse.check.framework.core.CheckInfo;
import eu.cqse.check.framework.core.registry.CheckRegistry;
import eu.cqse.check.framework.scanner.ELanguage;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service for generating markdown based documentation for
 * analysis profiles.
 */
@ASolmeRioService(
		id = AnalysisProfileDocumentationService.SERVICE_NAME,
		scopes = ESolmeRioServiceScope.GLOBAL,
		type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(
		description = "Returns documentation of an analysis profile. " +
				"The documentation is restricted to findings which are enabled in the profile " +
				"and includes descriptions of the findings."
)
@ASolmeRioServiceMethodDoc(
		method = EHttpMethod.GET,
		returnValue = "Analysis profile",
		description = "The method returns a document describing the specified " +
				"analysis profile. "
)
@ASolmeRioServiceParameterDocs({@ASolmeRioServiceParameterDoc(
		methods = EHttpMethod.GET,
		name = AnalysisProfileDocumentationService.PARAMETER_PROFILE,
		description = "Name of the analysis profile for which the documentation should be generated",
		required = true
), @ASolmeRioServiceParameterDoc(
		methods = EHttpMethod.GET,
		name = AnalysisProfileDocumentationService.PARAMETER_LANGUAGE,
		description = "Name of the language for which to include findings. " +
				"The language should be specified as file extension, written lowercase. " +
				"Examples: java, cs, abap, js.",
		required = false
), @ASolmeRioServiceParameterDoc(
		methods = EHttpMethod.GET,
		name = "<name of tool>",
		description = "Include pattern for the tool, specified by the parameter name. " +
				"If set, only findings of the tool where the findings name matches the given regular expression " +
				"are included in the documentation. This can be used to restrict the documentation to findings, which " +
				"are enabled in the external tool.",
		required = false
)
})
public class AnalysisProfileDocumentationService extends SolmeRioServiceBase {

	/** Name of the profile parameter. */
	protected static final String PARAMETER_PROFILE = "profile";

	/** Name of the language parameter. */
	protected static final String PARAMETER_LANGUAGE = "language";

	/** Name of this service. */
	public static final String SERVICE_NAME = "analysis-profile-documentation";

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET);

		// The profile is read first because every later step uses its languages, tools or name.
		AnalysisProfile profile = getAnalysisProfile(query);
		ELanguage language = getLanguage(query);
		ConfigurationTemplate template = getTemplate(profile);
		Map<String, CheckInfo> checkInfoMap = buildCheckInfoMap(profile);
		Map<EAnalysisTool, Pattern> toolsIncludes = buildToolsIncludeRegexes(profile, query);

		AnalysisProfileDocumentationBuilder docBuilder;
		try {
			docBuilder = new AnalysisProfileDocumentationBuilder(profile, language, template,
					checkInfoMap, toolsIncludes);
		} catch (DocumentationBuilderException e) {
			throw new InternalServiceException("Error creating documentation for analysis profile '" +
					profile.getName() + "'.", e);
		}

		ProfileDocumentation analysisProfileDoc = docBuilder.getAnalysisProfileDoc();
		Layouter layouter = new Layouter(new MarkdownLayout());
		String analysisProfileDocumentation = analysisProfileDoc.layout(layouter);

		// The profile name and the md extension are passed to the download header, so the file is
		// named after the profile.
		return createTextResult(analysisProfileDocumentation,
				HttpResult.getFileDownloadHeader(profile.getName(), "md"));
	}

	private AnalysisProfile getAnalysisProfile(HttpQuery query)
			throws StorageException, InternalServiceException {
		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class, null);
		String profileName = query.getStringParameter(PARAMETER_PROFILE);
		// A missing profile parameter and an unknown profile name both end the request with an
		// InternalServiceException carrying the message built here.
		if (profileName == null) {
			throw new InternalServiceException("No parameter '" + PARAMETER_PROFILE + "' provided.");
		}
		AnalysisProfile profile = analysisProfileIndex.getValue(profileName);
		if (profile == null) {
			throw new InternalServiceException("Profile '" + profileName + "' not found.");
		}
		return profile;
	}

	private static ELanguage getLanguage(HttpQuery query) {
		String language = query.getStringParameter(PARAMETER_LANGUAGE);
		// Without the parameter the language stays null and is passed to the builder as is.
		// Otherwise the lowercase file extension, such as java or cs, is mapped through
		// ELanguage.fromFileExtension.
		if (language == null) {
			return null;
		} else {
			return ELanguage.fromFileExtension(language);
		}
	}

	private ConfigurationTemplate getTemplate(AnalysisProfile profile) throws BadRequestException {
		ConfigurationTemplate template;
		try {
			// The template is built from the profile's languages and tools plus the global storage
			// system. A ProjectConfigurationException and a null result both become a
			// BadRequestException, so a null template never reaches the builder.
			template = ConfigRegistry.getInstance().createConfigurationTemplate(
					profile.getLanguages(), profile.getTools(), getGlobalStorageSystem());
		} catch (ProjectConfigurationException e) {
			throw new BadRequestException("Unable to retrieve configuration template", e);
		}
		if (template == null) {
			throw new BadRequestException("Unable to retrieve configuration template, null returned.");
		}
		return template;
	}

	private static Map<String, CheckInfo> buildCheckInfoMap(AnalysisProfile profile) {
		// Keeps only checks whose supported languages share at least one entry with the profile's
		// languages. A check for java and cs stays for a profile with cs and abap; a check for js
		// alone is dropped.
		List<CheckInfo> checkInfos = CheckRegistry.getInstance().getChecksInfos().stream()
				.filter(checkInfo -> !Collections.disjoint(checkInfo.getSupportedLanguages(),
						profile.getLanguages()))
				.collect(Collectors.toList());
		Map<String, CheckInfo> checkInfoMap = new HashMap<String, CheckInfo>();
		// Keys are check names. If two kept checks share a name, the one later in the registry's
		// list replaces the earlier one.
		for (CheckInfo checkInfo : checkInfos) {
			checkInfoMap.put(checkInfo.getName(), checkInfo);
		}
		return checkInfoMap;
	}

	private static Map<EAnalysisTool, Pattern> buildToolsIncludeRegexes(AnalysisProfile profile, HttpQuery query) {
		Map<EAnalysisTool, Pattern> toolsIncludes = new HashMap<>();
		// Only tools configured in the profile are looked up, each under a query parameter named
		// by the tool's toString. A tool without such a parameter gets no map entry.
		for (EAnalysisTool tool : profile.getTools()) {
			String includeRegex = query.getStringParameter(tool.toString());
			if (includeRegex != null) {
				// Pattern.compile throws PatternSyntaxException for an invalid expression, and
				// that exception leaves the request unhandled here.
				toolsIncludes.put(tool, Pattern.compile(includeRegex));
			}
		}
		return toolsIncludes;
	}

}
