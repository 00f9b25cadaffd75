/*
 * The constructor does all the work, and getAnalysisProfileDoc only returns the result. It first
 * rejects a language the profile lacks, then writes the title and the introductory paragraphs. It
 * then walks the template's analysis groups in order and keeps each finding that passes the
 * filters, together with the enablement that getEnablement resolves from the profile. Groups left
 * without rows are omitted from the documentation.
 */
package com.melnevo.service.documentation.analysis_profile;

import com.melnevo.service.documentation.DocumentationBuilderException;

import eu.cqse.check.framework.core.CheckInfo;
import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Builds the documentation of an analysis profile from its configuration template: the findings of each analysis
 * group that the profile enables, limited to the checks of the language (if given) and to the include pattern of the
 * server's own analysis (if given).
 */
public class AnalysisProfileDocumentationBuilder {

	/** The documentation. */
	private final ProfileDocumentation documentation;

	/** Constructor; builds the documentation. Throws if the language is not one of the profile's. */
	public AnalysisProfileDocumentationBuilder(AnalysisProfile profile, ELanguage language,
			ConfigurationTemplate template, Map<String, CheckInfo> checkInfoMap,
			Map<EAnalysisTool, Pattern> toolsIncludes) throws DocumentationBuilderException {
		// A null language skips this check and every later language filter, so the documentation
		// covers all of the profile's languages.
		if (language != null && !profile.getLanguages().contains(language)) {
			throw new DocumentationBuilderException(
					"The profile '" + profile.getName() + "' does not analyze " + language.getReadableName() + ".");
		}
		List<String> paragraphs = new ArrayList<>();
		// Without a description, the languages line is the only paragraph.
		if (profile.getDescription() != null) {
			paragraphs.add(profile.getDescription());
		}
		paragraphs.add("Languages: " + profile.getLanguages().stream().map(ELanguage::getReadableName)
				.collect(Collectors.joining(", ")));
		documentation = new ProfileDocumentation("Analysis Profile " + profile.getName(), paragraphs);
		// Only the include pattern of EAnalysisTool.MELNEVO is used; without one, no finding is
		// dropped by its name.
		Pattern include = toolsIncludes.get(EAnalysisTool.MELNEVO);
		for (AnalysisGroupDescriptor group : template.getAnalysisGroups()) {
			List<List<String>> rows = new ArrayList<>();
			for (ConfigurationItemBase item : group.getConfigurationItems()) {
				CheckInfo check = checkInfoMap.get(item.getName());
				// matches() requires the whole name to fit, so the pattern "Comment.*" keeps
				// "Comment completeness" but drops "Missing comment". Items that are not finding
				// descriptors, or that have no check info, are skipped as well.
				if (!(item instanceof FindingDescriptor) || check == null
						|| (language != null && !check.getSupportedLanguages().contains(language))
						|| (include != null && !include.matcher(item.getName()).matches())) {
					continue;
				}
				EFindingEnablement enablement = getEnablement(profile, group.getName(), (FindingDescriptor) item);
				// Findings that resolve to OFF get no row; any other enablement is listed by its
				// enum name.
				if (enablement != EFindingEnablement.OFF) {
					rows.add(List.of(item.getName(), item.getDescription(), enablement.name()));
				}
			}
			if (!rows.isEmpty()) {
				documentation.addGroup(group.getName(), rows);
			}
		}
	}

	/** Returns the enablement the profile's group of the name sets for the finding, else the finding's default. */
	private static EFindingEnablement getEnablement(AnalysisProfile profile, String groupName,
			FindingDescriptor finding) {
		// Indicators and their groups are searched in order, and the first group of that name
		// whose option for the finding converts to an enablement wins. An earlier indicator
		// therefore overrides a later one, and a value that converts to null lets the search go
		// on.
		for (QualityIndicator indicator : profile.getQualityIndicators()) {
			for (AnalysisGroup group : indicator.getGroups()) {
				String value = group.getName().equals(groupName) ? group.getOptionValue(finding.getName()) : null;
				EFindingEnablement enablement = value == null ? null
						: EnumUtils.valueOfIgnoreCase(EFindingEnablement.class, value);
				if (enablement != null) {
					return enablement;
				}
			}
		}
		// Reached when no group sets the finding, so the template's default applies.
		return finding.getEnablement();
	}

	/** Returns the documentation. */
	public ProfileDocumentation getAnalysisProfileDoc() {
		return documentation;
	}
}
