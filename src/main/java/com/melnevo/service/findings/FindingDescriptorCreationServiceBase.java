/*
 * Handles a POST upload of external-tool reports and merges the rules found in them into an
 * analysis profile. process checks the request method, the analysis-profile parameter and edit
 * permission on that profile, then doProcess runs the steps in a fixed order. It parses every
 * "report" part into rules through the subclass parser, merges their descriptions into the
 * descriptions stored for the tool, and extends the tool's external analysis group mapping with
 * rule IDs not seen before. It then adds option values for the group's finding descriptors to the
 * profile, stores the profile and updates every project that references it. Subclasses supply
 * parseReport, getTool and getAnalysisGroupName.
 */
package com.melnevo.service.findings;

import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.ExternalAnalysisGroup;
import com.melnevo.index.configuration.ExternalFindingsDescription;
import com.melnevo.index.configuration.service.AnalysisProfileUsageInfoWithProjects;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.upload.IExternalToolRule;
import com.melnevo.service.project.ProjectReanalysisService;
import com.melnevo.service.project.analysis_profile.AnalysisProfileInfoService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for services creating {@link FindingDescriptor}s for external findings
 */
@ASolmeRioServiceParameterDoc(name = FindingDescriptorCreationServiceBase.ANALYSIS_PROFILE_PARAMETER, description = "The name of the analysis profile to be updated.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "The string 'success' if uploading worked.", description = "Uploads a report to Melnevo.")
public abstract class FindingDescriptorCreationServiceBase<R extends IExternalToolRule> extends SolmeRioServiceBase {

	/** Name of parameter for analysis profile name. */
	protected static final String ANALYSIS_PROFILE_PARAMETER = "analysis-profile";

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException {
		try {
			query.checkMethod(EHttpMethod.POST);
			query.requireParameter(ANALYSIS_PROFILE_PARAMETER);
			String analysisProfileName = query.getStringParameter(ANALYSIS_PROFILE_PARAMETER, null);
			// Edit permission is checked on the named profile before doProcess opens any index.
			getPermissions().checkBasicPermission(EBasicPermissionScope.ANALYSIS_PROFILES, analysisProfileName,
					EBasicPermission.EDIT);
			doProcess(query, analysisProfileName);
		} catch (IOException | ProjectConfigurationException | SolmeRioException e) {
			// IO, configuration and engine failures from any step reach the client as an internal
			// service error.
			throw new InternalServiceException(e);
		}
		// Reached only when every step of doProcess has completed without throwing.
		return createSuccessResult();
	}

	private void doProcess(HttpQuery query, String analysisProfileName)
			throws IOException, ServiceException, ProjectConfigurationException, SolmeRioException {
		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class, null);
		AnalysisProfile analysisProfile = analysisProfileIndex.getValue(analysisProfileName);
		// An unknown profile name is rejected before any report is parsed or any index is written.
		if (analysisProfile == null) {
			throw new BadRequestException("No such analysis profile: " + analysisProfileName);
		}
		List<R> rules = getRulesFromReports(query);
		// Descriptions must be registered first, because the set of new rule IDs they return
		// decides what is appended to the group mapping in the next step.
		Set<String> addedRuleIds = registerFindingDescriptions(rules);
		ExternalAnalysisGroup externalAnalysisGroup = createExternalAnalysisGroupIfNotExists(addedRuleIds);
		ConfigurationTemplate template = AnalysisProfileUtils.getTemplateForProfile(analysisProfile,
				getGlobalStorageSystem());

		String analysisGroupName = externalAnalysisGroup.getGroupName();
		AnalysisGroupDescriptor analysisGroupDescriptor = template.getAnalysisGroup(analysisGroupName);
		// By this point the description and group writes above are already stored, so rejecting
		// the request here does not undo them.
		if (analysisGroupDescriptor == null) {
			throw new BadRequestException("Unknown analysis group " + analysisGroupName);
		}
		// The option values are set only on the in-memory profile, so the setValue call that
		// follows is what persists them.
		addRulesToAnalysisGroup(analysisProfile, analysisGroupName, analysisGroupDescriptor);
		analysisProfileIndex.setValue(analysisProfileName, analysisProfile);
		// Runs after the profile is stored, so the schema update reads the profile with the new
		// option values.
		updateReferencingProjects(analysisProfileName, analysisProfileIndex);
	}

	/** Parses the rules from the uploaded reports. */
	private List<R> getRulesFromReports(HttpQuery query) throws InternalServiceException, BadRequestException {
		// A single map is passed to every parseReport call, so a parser can merge or replace rules
		// it saw in earlier reports; only the values are returned, and HashMap gives them no
		// defined order.
		Map<String, R> rules = new HashMap<>();
		List<LazyMultiPartContent> reports = extractReports(query);

		for (LazyMultiPartContent report : reports) {
			try {
				// One report that fails to parse aborts the whole upload; nothing has been stored
				// yet at this stage.
				parseReport(report.asString(), rules);
			} catch (SolmeRioException e) {
				throw new InternalServiceException(e);
			}
		}
		return new ArrayList<>(rules.values());
	}

	/** Parses the report and adds discovered rules to {@code rules}. */
	protected abstract void parseReport(String reportContent, Map<String, R> rules) throws SolmeRioException;

	/**
	 * Synchronizes the short description and full description for all findings descriptions defined by the rules in
	 * {@code rules} with those stored in Melnevo. Each description gets the enablement of its rule. Returns a set of
	 * IDs that were newly added.
	 */
	private Set<String> registerFindingDescriptions(List<R> rules) throws IOException, SolmeRioException {
		ExternalFindingsGroupDescriptionIndex index = openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class, null);
		Map<String, ExternalFindingsDescription> descriptions = new HashMap<>();
		for (ExternalFindingsDescription externalFindingsDescription : index.getDescriptions(getTool())) {
			// keyed by type ID, so duplicate stored descriptions collapse into one
			descriptions.put(externalFindingsDescription.getTypeId(), externalFindingsDescription);
		}
		Set<String> addedRuleIds = new HashSet<>();
		for (R rule : rules) {
			String ruleId = rule.getId();
			// A rule counts as added only if no stored description has its ID; addedRuleIds is a
			// set, so an ID is counted once even if it repeats.
			if (!descriptions.containsKey(ruleId)) {
				// new description
				addedRuleIds.add(ruleId);
			}
			// Every uploaded rule's description is rebuilt and replaces the stored one: rule "R1"
			// with short description "Null check" becomes "Null check (R1)", and a null full
			// description is stored as an empty string.
			ExternalFindingsDescription description = new ExternalFindingsDescription(ruleId,
					rule.getShortDescription() + " (" + ruleId + ")",
					StringUtils.emptyIfNull(rule.getFullDescription()), rule.getFindingEnablement());
			descriptions.put(ruleId, description);
		}
		// The map was seeded with all stored descriptions, so those for rule IDs missing from this
		// upload are written back unchanged.
		index.storeDescriptions(new ArrayList<>(descriptions.values()), getTool());
		return addedRuleIds;
	}

	/**
	 * Walks every finding descriptor in the template's group, not only the uploaded rules, and
	 * gives each its default enablement as a string only when the profile has no value for it yet,
	 * so settings already in the profile are kept.
	 */
	private static void addRulesToAnalysisGroup(AnalysisProfile analysisProfile, String analysisGroupName,
			AnalysisGroupDescriptor analysisGroupDescriptor) throws ServiceException {
		AnalysisGroup analysisGroup = getOrCreateAnalysisGroup(analysisProfile, analysisGroupName);
		for (ConfigurationItemBase configItem : analysisGroupDescriptor.getConfigurationItems()) {
			if (configItem instanceof FindingDescriptor
					&& analysisGroup.getOptionValue(configItem.getName()) == null) {
				analysisGroup.setOptionValue(configItem.getName(),
						((FindingDescriptor) configItem).getEnablement().toString());
			}
		}
	}

	private static AnalysisGroup getOrCreateAnalysisGroup(AnalysisProfile analysisProfile, String analysisGroupName)
			throws ServiceException {
		// When the profile lacks the group, a new one is attached to the first quality indicator
		// whose name equals "Code Anomalies" exactly; with no such indicator the request is
		// rejected.
		AnalysisGroup analysisGroup = AnalysisProfileUtils.getAnalysisGroup(analysisProfile, analysisGroupName);
		if (analysisGroup == null) {
			for (QualityIndicator qualityIndicator : analysisProfile.getQualityIndicators()) {
				if (qualityIndicator.getName().equals("Code Anomalies")) {
					analysisGroup = new AnalysisGroup(analysisGroupName);
					qualityIndicator.addGroup(analysisGroup);
					return analysisGroup;
				}
			}
			throw new BadRequestException("Quality indicator for Code Anomalies not found");
		}
		return analysisGroup;
	}

	private void updateReferencingProjects(String analysisProfileName, AnalysisProfileIndex analysisProfileIndex)
			throws StorageException {
		ProjectIndex projectIndex = getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class, null);
		Map<String, AnalysisProfileUsageInfoWithProjects> projectsByProfile = AnalysisProfileInfoService.getProjectsByProfile(projectIndex,
				getPermissions(), false, getServiceInfo().getIndexLayer());
		// With no entry for this profile, no project is updated.
		if (!projectsByProfile.containsKey(analysisProfileName)) {
			return;
		}
		for (ProjectInfo project : projectsByProfile.get(analysisProfileName).getReferencedProjects()) {
			// Each referenced project has its findings schema updated from the profile index,
			// which already holds the stored profile.
			ProjectReanalysisService.updateFindingsSchema(project.getId(), analysisProfileIndex, getServiceInfo());
		}
	}

	/**
	 * Creates an {@link ExternalAnalysisGroup} if it does not exist yet in the
	 * {@link ExternalFindingsGroupDescriptionIndex} and adds the newly discovered types in {@code addedRuleIds} to its
	 * mapping for this tool type.
	 *
	 * Assumes that the given list of discovered rules is distinct.
	 *
	 * Stores the updated {@link ExternalAnalysisGroup} in the {@link ExternalFindingsGroupDescriptionIndex}.
	 *
	 * @return the newly created {@link ExternalAnalysisGroup} or an updated version of the preexisting group
	 */
	private ExternalAnalysisGroup createExternalAnalysisGroupIfNotExists(Set<String> addedRuleIds)
			throws IOException, SolmeRioException {
		ExternalFindingsGroupDescriptionIndex index = openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class, null);
		List<ExternalAnalysisGroup> allGroups = index.getGroups(getTool());
		ExternalAnalysisGroup analysisGroup;
		// First upload for the tool: the mapping is the new IDs joined by "|", for example {A, B}
		// gives "A|B" in set iteration order.
		if (allGroups.isEmpty()) {
			analysisGroup = new ExternalAnalysisGroup(getAnalysisGroupName(),
					StringUtils.concat(addedRuleIds, "|"));
		} else {
			// create a union of the already known rules and the new ones
			String previousMapping = allGroups.get(0).getMapping();
			String newMapping = previousMapping;
			if (!addedRuleIds.isEmpty()) {
				newMapping += "|" + StringUtils.concat(addedRuleIds, "|");
			}
			// The name always comes from getAnalysisGroupName, whatever name the stored group had.
			analysisGroup = new ExternalAnalysisGroup(getAnalysisGroupName(), newMapping);
			// Any further stored groups are dropped, so the tool ends up with exactly one group
			// after storeGroups.
			allGroups.clear();
		}
		allGroups.add(analysisGroup);
		index.storeGroups(allGroups, getTool());
		return analysisGroup;
	}

	/** Extracts the reports from a MultiPart HTTP query. */
	private static List<LazyMultiPartContent> extractReports(HttpQuery query) throws BadRequestException {
		List<LazyMultiPartContent> reports = query.getMultiPartData("report");
		// An upload without any "report" part is rejected before parsing starts.
		if (reports.isEmpty()) {
			throw new BadRequestException(
					"You did not provide any reports via the report multi-part form data parameter");
		}
		return reports;
	}

	/** Returns the analysis tool type for this importer. */
	protected abstract EAnalysisTool getTool();

	/** Returns the name of the analysis group that the discovered finding types shall be assigned to. */
	protected abstract String getAnalysisGroupName();
}
