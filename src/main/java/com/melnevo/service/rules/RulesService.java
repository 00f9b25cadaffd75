/*
 * Lists the rules available for a language as Rule objects, optionally limited to one analysis
 * group and narrowed by keywords. process opens the external findings description index and stores
 * it in a field that getRules and the external helpers read, so it must be set before getRules
 * runs. Rules come from the finding descriptors of the language's configuration template and from
 * external finding descriptions, which are grouped by external analysis groups. When no group is
 * requested, descriptions that belong to no group are also listed under "UNMATCHED". Keyword
 * filtering then keeps only rules whose names contain every keyword, ignoring case.
 */
package com.melnevo.service.rules;

import com.melnevo.index.configuration.ExternalAnalysisGroup;
import com.melnevo.index.configuration.ExternalFindingsDescription;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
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

/** Service for returning available rules */
@ASolmeRioService(id = "language-rules", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Service for returning rules available in the current Melnevo version")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "analysisGroup", methods = EHttpMethod.GET, description = "The group for which the rules are returned"),
		@ASolmeRioServiceParameterDoc(name = "keywords", methods = EHttpMethod.GET, description = "The keywords (case-insensitive) for which the rule names are filtered")
})
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "A list of Rule Objects", description = "All checks available in the current Melnevo version")
public class RulesService extends RulesServiceBase {

	/** Service parameter for the analysis group. */
	/* package */ static final String GROUP_PARAMETER = "analysisGroup";

	/** Service parameter for specifying the keywords to be searched for. */
	/* package */ static final String KEYWORDS_PARAMETER = "keywords";

	// This is reassigned on each call to process, so it holds per-request state on the service
	// instance.
	private ExternalFindingsGroupDescriptionIndex externalFindingsIndex;

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Only GET is accepted, and the check runs before any index is opened.
		query.checkMethod(EHttpMethod.GET);
		ELanguage language = extractLanguageFromQuery(query);
		// A missing analysisGroup parameter yields null, which getRules treats as a request for
		// all groups.
		String analysisGroup = query.getStringParameter(GROUP_PARAMETER, null);
		externalFindingsIndex = openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class, null);

		List<Rule> rulesForCurrentLanguage = getRules(language, analysisGroup);
		// The keyword filter applies only when the parameter is present; otherwise every collected
		// rule is returned.
		if (query.hasParameter(KEYWORDS_PARAMETER)) {
			rulesForCurrentLanguage = filterRulesByKeywords(rulesForCurrentLanguage, query.getStringListParameter(KEYWORDS_PARAMETER));
		}
		return serializeObjectToHttp(rulesForCurrentLanguage, query);
	}

	// Each keyword narrows the list in turn, so a rule survives only if its lower-cased name
	// contains every lower-cased keyword. For example, "null" and "check" keep "NullCheck" but
	// drop "NullPointer". An empty keyword list returns the rules unchanged.
	private static List<Rule> filterRulesByKeywords(List<Rule> rules, List<String> keywords) {
		for (String keyword : keywords) {
			rules = rules.stream().filter(rule -> rule.getName().toLowerCase().contains(keyword.toLowerCase())).collect(Collectors.toList());
		}
		return rules;
	}

	private List<Rule> getRules(ELanguage language, String groupName) throws StorageException, InternalServiceException {
		List<Rule> rules = new ArrayList<>();
		List<FindingDescriptor> findingDescriptors = new ArrayList<>();
		ConfigurationTemplate template = createTemplate(language);
		// With no group requested, descriptors from every template group are collected, plus all
		// external rules, including unmatched ones.
		if (groupName == null) {
			List<AnalysisGroupDescriptor> groupDescriptors = template.getAnalysisGroups();
			groupDescriptors.forEach(groupDescriptor -> addFindingDescriptors(findingDescriptors, groupDescriptor));
			addExternalRules(rules);
		} else {
			List<String> groupNames = template.getAnalysisGroups().stream().map(AnalysisGroupDescriptor::getName).collect(Collectors.toList());
			// A requested name is looked up among the template groups first, and the external
			// groups are searched only if it is absent there, taking the first group with that
			// name. An unknown name yields an empty list.
			if (groupNames.contains(groupName)) {
				AnalysisGroupDescriptor groupDescriptor = template.getAnalysisGroup(groupName);
				addFindingDescriptors(findingDescriptors, groupDescriptor);
			} else {
				Optional<ExternalAnalysisGroup> analysisGroup = externalFindingsIndex.getAllGroups().stream().filter(group -> group.getGroupName().equals(groupName)).findFirst();
				if (analysisGroup.isPresent()) {
					addExternalFindingDescriptions(rules, analysisGroup.get());
				}
			}
		}
		// Template descriptors are converted only after the external rules have been added, so
		// external rules come first in the result.
		findingDescriptors.forEach(findingDescriptor -> rules.add(
				new Rule(findingDescriptor.getName(), findingDescriptor.getDescription(),
						findingDescriptor.getMappedGroup())
		));
		return rules;
	}


	private static void addFindingDescriptors(List<FindingDescriptor> findingDescriptors, AnalysisGroupDescriptor groupDescriptor) {
		groupDescriptor.getConfigurationItems().forEach(item -> {
			if (item instanceof FindingDescriptor) {
				FindingDescriptor findingDescriptor = (FindingDescriptor)  item;
				// Each descriptor's mapped group is set to its analysis group name, with an empty
				// category, because the Rule built later takes its group from getMappedGroup.
				findingDescriptor.setMappedCategoryAndGroup("", groupDescriptor.getName());
				findingDescriptors.add(findingDescriptor);
			}
		});
	}

	private void addExternalRules(List<Rule> rules) throws StorageException {
		List<ExternalAnalysisGroup> externalAnalysisGroups = externalFindingsIndex.getAllGroups();
		for (ExternalAnalysisGroup groupDescriptor : externalAnalysisGroups) {
			addExternalFindingDescriptions(rules, groupDescriptor);
		}
		addUnmatchedExternalFindingDescriptions(rules);
	}

	// Adds a rule for every external finding description contained in the given group
	private void addExternalFindingDescriptions(List<Rule> rules, ExternalAnalysisGroup groupDescriptor) throws StorageException {
		// All descriptions are scanned for each group, so a description contained in several
		// groups yields one rule per group.
		for (ExternalFindingsDescription description : externalFindingsIndex.getAllDescriptions()) {
			if (groupDescriptor.contains(description.getTypeId())) {
				rules.add(new Rule(description.getName(), description.getDescription(), groupDescriptor.getGroupName()));
			}
		}
	}

	private void addUnmatchedExternalFindingDescriptions(List<Rule> rules) throws StorageException {
		List<ExternalFindingsDescription> externalFindingDescriptions = externalFindingsIndex.getAllDescriptions();
		for (ExternalFindingsDescription description : externalFindingDescriptions) {
			// The group list is fetched again for each description. A description contained in no
			// group becomes a rule in group "UNMATCHED", so when there are no groups at all, every
			// description is unmatched.
			if (externalFindingsIndex.getAllGroups().stream()
					.allMatch(group -> !group.contains(description.getTypeId()))) {
				rules.add(new Rule(description.getName(), description.getDescription(), "UNMATCHED"));
			}
		}
	}
}
