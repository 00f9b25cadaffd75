package com.melnevo.service.project;

import com.melnevo.index.configuration.AnalysisProfileUtils;

import eu.cqse.check.framework.scanner.ELanguage;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EAnalysisToolCategory;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.EConnectorType;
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
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Prints all supported languages, connectors and analyses. */
@ASolmeRioService(id = "feature-list.md", scopes = { ESolmeRioServiceScope.GLOBAL }, type = ESolmeRioServiceType.DEBUG)
@ASolmeRioServiceDoc(description = "Generates a list of features from the registered configurations.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Text describing the features as markdown.", description = "Returns the feature text.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = {
				EHttpMethod.GET }, name = FeatureListService.LANGUAGE_PARAMETER_NAME, description = "May be used multiple times to define the languages to which "
				+ "this output shall be limited. If no language is provided, all languages are assumed."),
		@ASolmeRioServiceParameterDoc(methods = {
				EHttpMethod.GET }, name = FeatureListService.EXPERIMENTAL_PARAMETER_NAME, description = "If this is set to true, also experimental features and features from the incubator are included.") })
public class FeatureListService extends SolmeRioServiceBase {

	/** Defines the languages to which the output should be limited. */
	public static final String LANGUAGE_PARAMETER_NAME = "language";

	/** Parameter name for experimental. */
	public static final String EXPERIMENTAL_PARAMETER_NAME = "experimental";

	/** Writer used to extract content into. */
	private PrintWriter writer;

	/** Whether to include experimental features or not. */
	private boolean includeExperimental;

	/** The languages to which the output should be limited. */
	private final EnumSet<ELanguage> languages = EnumSet.noneOf(ELanguage.class);

	// Fills the writer, experimental flag and language fields that every append method reads, so
	// those must be set before any section is written.
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException {
		query.checkMethod(EHttpMethod.GET);
		includeExperimental = query.getBooleanParameter(EXPERIMENTAL_PARAMETER_NAME);
		extractLanguages(query);

		StringWriter stringWriter = new StringWriter();

		writer = new PrintWriter(stringWriter);

		// The call order fixes the section order in the markdown output.
		appendLanguagesSection();
		appendInfrastructureSection();
		appendAnalysisSection();
		appendToolsSection();

		// Closing flushes the PrintWriter so the string holds all written text.
		writer.close();
		return new HttpResult(EMimeType.PLAIN, stringWriter.toString());
	}

	/** Extract languages from the query string. */
	private void extractLanguages(HttpQuery query) throws ServiceNotFoundException {
		// The parameter may repeat, and each value is matched ignoring case. A single unknown
		// value fails the whole request.
		String[] languageParameters = query.getParameters().get(LANGUAGE_PARAMETER_NAME);
		if (languageParameters != null) {
			for (String languageParameter : languageParameters) {
				ELanguage language = EnumUtils.valueOfIgnoreCase(ELanguage.class, languageParameter);
				if (language == null) {
					throw new ServiceNotFoundException("Unknown language: " + languageParameter);
				}
				languages.add(language);
			}
		}
		// No language given means all languages, so later filters never work on an empty set.
		if (languages.isEmpty()) {
			languages.addAll(Arrays.asList(ELanguage.values()));
		}
	}

	/** Appends the section listing all supported languages. */
	private void appendLanguagesSection() {
		printSectionCaption("Supported Languages");

		// Only languages that are both supported and requested are listed, in the order of
		// getSupportedLanguages.
		for (ELanguage language : AnalysisProfileUtils.getSupportedLanguages()) {
			if (languages.contains(language)) {
				printItem(language.getReadableName());
			}
		}
		writer.println();
	}

	/** Appends the section describing the supported development infrastructure. */
	private void appendInfrastructureSection() {
		printSectionCaption("Supported Development Infrastructure");

		// Connectors are grouped by type. Those whose class lies in an incubator package are
		// dropped unless experimental output is requested.
		List<ConnectorDescriptorBase> connectors = ConfigRegistry.getInstance().createAllDescriptors();
		ListMap<EConnectorType, ConnectorDescriptorBase> connectorsByType = new ListMap<>();
		for (ConnectorDescriptorBase connector : connectors) {
			if (isExcludedExperimental(connector.getClass())) {
				continue;
			}
			connectorsByType.add(connector.getConnectorType(), connector);
		}

		writer.println();

		// Subsections follow enum declaration order. Types without connectors produce no caption.
		for (EConnectorType type : EConnectorType.values()) {
			appendConnectorSubsection(connectorsByType.getCollection(type), type.getName());
		}
	}

	/**
	 * Helper for {@link #appendInfrastructureSection()}. Appends the section part
	 * for the given connector type.
	 */
	private void appendConnectorSubsection(List<? extends ConnectorDescriptorBase> connectors, String caption) {
		// The map may return null for a type without entries, so null and empty are both skipped.
		if (connectors == null || connectors.isEmpty()) {
			return;
		}
		printSubsectionCaption(caption);

		for (ConnectorDescriptorBase connector : connectors) {
			String name = connector.getName();
			// With a URL the name becomes a markdown link, e.g. "[Name](url)".
			if (connector.getUrl() != null) {
				name = "[" + name + "](" + connector.getUrl() + ")";
			}
			printItem(name, connector.getDescription());
		}
		writer.println();
	}

	/** Appends the section describing the built-in analyses. */
	private void appendAnalysisSection() throws InternalServiceException {
		try {
			// The template is limited to the requested languages, with no tools added.
			ConfigurationTemplate template = ConfigRegistry.getInstance().createConfigurationTemplate(languages,
					EnumSet.noneOf(EAnalysisTool.class), getGlobalStorageSystem());

			printSectionCaption("Built-in Analyses");

			for (AnalysisGroupDescriptor analysisGroup : template.getAnalysisGroups()) {
				if (isExcludedExperimental(analysisGroup)) {
					continue;
				}
				appendAnalysisGroupSubsection(analysisGroup);
			}
		} catch (ProjectConfigurationException e) {
			throw new InternalServiceException(e);
		}
	}

	/**
	 * Helper for {@link #appendAnalysisSection()}. Appends the section part for the
	 * given analysis group.
	 */
	private void appendAnalysisGroupSubsection(AnalysisGroupDescriptor analysisGroup) {
		printSubsectionCaption(analysisGroup.getName());

		for (ConfigurationItemBase configurationItem : analysisGroup.getConfigurationItems()) {
			if (isExcludedExperimental(configurationItem)) {
				continue;
			}
			printItem(configurationItem.getName(), configurationItem.getDescription());
		}
		writer.println();
	}

	/** Appends the section describing the supported tools. */
	private void appendToolsSection() {
		// Only tools that are available and support at least one requested language are grouped.
		ListMap<EAnalysisToolCategory, EAnalysisTool> toolsByCategory = new ListMap<>();
		for (EAnalysisTool tool : EAnalysisTool.values()) {
			if (tool.isAvailableAndSupportsOneOf(languages)) {
				toolsByCategory.add(tool.getCategory(), tool);
			}
		}

		printSectionCaption("Supported Analysis Tools");
		for (EAnalysisToolCategory category : EAnalysisToolCategory.values()) {
			// The INTERNAL category is never listed.
			if (category == EAnalysisToolCategory.INTERNAL) {
				continue;
			}
			appendToolsCategorySubsection(category, toolsByCategory.getCollection(category));
		}
	}

	/**
	 * Helper for {@link #appendToolsSection()}. Appends the section part for the
	 * given tool category.
	 */
	private void appendToolsCategorySubsection(EAnalysisToolCategory category, List<EAnalysisTool> tools) {
		// Categories without matching tools get no caption.
		if (tools == null || tools.isEmpty()) {
			return;
		}
		printSubsectionCaption(category.getName());

		for (EAnalysisTool tool : tools) {
			// The tool name links to its URL. The details list the requested languages the tool
			// supports.
			printItem("[" + tool.getName() + "](" + tool.getUrl() + ")", getLanguages(tool));
		}
		writer.println();
	}

	/**
	 * Returns a comma separated list of languages the given tool support in the
	 * context of this service's query.
	 */
	private String getLanguages(EAnalysisTool tool) {
		List<String> languageNames = new ArrayList<>();
		for (ELanguage language : AnalysisProfileUtils.getSupportedLanguages()) {
			if (languages.contains(language) && tool.isAvailableAndSupportsOneOf(EnumSet.of(language))) {
				languageNames.add(language.getReadableName());
			}
		}
		return StringUtils.concat(languageNames, ", ");
	}

	/**
	 * Prints a markdown section caption, i.e. a heading on level 1 to the {@link #writer}.
	 */
	private void printSectionCaption(String caption) {
		writer.println("# " + caption);
		writer.println();
	}

	/**
	 * Prints a markdown subsection caption, i.e. a heading on level 2 to the {@link #writer}.
	 */
	private void printSubsectionCaption(String caption) {
		writer.println("## " + caption);
	}

	/** Prints a detail record to the {@link #writer}. */
	private void printItem(String name) {
		printItem(name, null);
	}

	/** Prints a detail record to the {@link #writer}. */
	private void printItem(String name, String details) {
		// Without details the line is "- name"; otherwise "- name: details".
		if (details == null) {
			writer.println("- " + name);
		} else {
			writer.println("- " + name + ": " + details);
		}
	}

	/** Returns true if the given class is in an "incubator" package and experimental features are not included. */
	private boolean isExcludedExperimental(Class<?> classToCheck) {
		// The check uses the fully qualified class name, so any package segment named "incubator"
		// counts.
		return !includeExperimental && classToCheck.getName().contains(".incubator.");
	}

	/** Returns true if an {@link AnalysisGroupDescriptor} should be excluded because the parameter {@link #EXPERIMENTAL_PARAMETER_NAME} is not set to true. */
	private boolean isExcludedExperimental(AnalysisGroupDescriptor analysisGroup) throws ProjectConfigurationException {
		// One incubator configuration is enough to hide the whole group.
		if (includeExperimental) {
			return false;
		}
		// we assume that we should exclude if any analysis is experimental.
		for (AnalysisConfigurationBase configuration : analysisGroup.getReferencedConfigurations(EnumSet.noneOf(EAnalysisTool.class))) {
			if (isExcludedExperimental(configuration.getClass())) {
				return true;
			}
		}
		return false;
	}

	/** Returns true if the given configuration item is experimental and experimental features are not included. */
	private boolean isExcludedExperimental(ConfigurationItemBase configurationItem) {
		// Item visibility, not package, decides here.
		return !includeExperimental && configurationItem.getVisibility() == EConfigVisibility.EXPERIMENTAL;
	}
}
