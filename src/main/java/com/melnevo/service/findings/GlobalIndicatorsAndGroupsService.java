/*
 * Answers a global request with the names of the quality indicators and analysis groups in use
 * across all projects. process looks up each project's analysis profile name and loads each named
 * profile once. It hands each profile to addIndicatorsAndGroups, which builds that profile's
 * configuration template and adds to two shared sets. A group is kept only when hasEnabledFinding
 * finds a finding in it that is not switched off, and an indicator is kept only when at least one
 * of its groups was kept. The two sets are returned in the IndicatorsAndGroups model, serialized
 * for the response.
 */
package com.melnevo.service.findings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.configuration.AnalysisProfileUtils;

import eu.cqse.check.framework.core.EFindingEnablement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Collects all usable indicator and group names only used for Melnevo global.
 */
@ASolmeRioService(id = "global-indicators-and-groups", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Returns the available quality indicator and analysis group names from all configured projects.")
public class GlobalIndicatorsAndGroupsService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {

		// Both sets are filled by every profile in turn, so a name used by several profiles
		// appears only once in the result.
		Set<String> existingQualityIndicators = new HashSet<>();
		Set<String> configuredAnalysisGroups = new HashSet<>();

		ProjectIndex projectIndex = getIndexLayer().openProjectIndex();
		// Gathering profile names in a set means that when, for example, five projects share two
		// profiles, only two profiles are loaded and processed.
		Set<String> usedProfiles = new HashSet<>();
		for (String projectId : projectIndex.getAllKeys()) {
			String analysisProfileName = ProjectConfigurationUtils.getAnalysisProfileNameForProject(projectId,
					getIndexLayer());
			usedProfiles.add(analysisProfileName);
		}
		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class, null);
		List<AnalysisProfile> analysisProfiles = analysisProfileIndex.getValues(new ArrayList<>(usedProfiles), true);
		for (AnalysisProfile analysisProfile : analysisProfiles) {
			try {
				addIndicatorsAndGroups(existingQualityIndicators, configuredAnalysisGroups, analysisProfile,
						getGlobalStorageSystem());

			} catch (ProjectConfigurationException e) {
				// A configuration failure in any single profile aborts the whole request instead
				// of skipping that profile.
				throw new InternalServiceException(e);
			}
		}
		return serializeObjectToHttp(new IndicatorsAndGroups(existingQualityIndicators, configuredAnalysisGroups),
				query);
	}

	/**
	 * Adds to the two given sets instead of returning results, so the caller can collect names
	 * across several profiles.
	 */
	private static void addIndicatorsAndGroups(Set<String> qualityIndicators, Set<String> analysisGroups,
			AnalysisProfile profile, SchemaAwareStorageSystem globalStorageSystem) throws ProjectConfigurationException {
		ConfigurationTemplate template = ConfigRegistry.getInstance()
				.createConfigurationTemplate(profile.getLanguages(), profile.getTools(), globalStorageSystem);
		// Applies the profile's settings to the fresh template before its indicators and groups
		// are read below.
		AnalysisProfileUtils.initDefaultsFromProfile(template, profile, globalStorageSystem);
		for (QualityIndicatorTemplate qualityIndicator : template.getQualityIndicators()) {
			boolean hasGroupWithFinding = false;
			// Example: an indicator with groups A and B, where A holds only findings set to OFF
			// and B holds one enabled finding, adds B and the indicator but not A. There is no
			// early exit, so every qualifying group of the indicator is recorded.
			for (String analysisGroupName : qualityIndicator.getGroupNames()) {
				if (hasEnabledFinding(template.getAnalysisGroup(analysisGroupName))) {
					analysisGroups.add(analysisGroupName);
					hasGroupWithFinding = true;
				}
			}
			if (hasGroupWithFinding) {
				qualityIndicators.add(qualityIndicator.getName());
			}
		}
	}

	/**
	 * Returns true at the first configuration item that is a finding descriptor with enablement
	 * other than OFF. Items of other kinds are ignored, so a group with no items, or with only OFF
	 * findings, yields false.
	 */
	private static boolean hasEnabledFinding(AnalysisGroupDescriptor group) {
		for (ConfigurationItemBase configItem : group.getConfigurationItems()) {
			if (configItem instanceof FindingDescriptor && ((FindingDescriptor) configItem)
					.getEnablement() != EFindingEnablement.OFF) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Model class for the service response.
	 */
	@ExportToTypeScript
	public static class IndicatorsAndGroups {

		/** JSON property name. */
		private static final String QUALITY_INDICATORS_PROPERTY = "qualityIndicators";

		/** JSON property name. */
		private static final String ANALYSIS_GROUPS_PROPERTY = "analysisGroups";

		/** Quality indicator names. */
		@JsonProperty(QUALITY_INDICATORS_PROPERTY)
		private final Set<String> qualityIndicators;

		/** Analysis group names. */
		@JsonProperty(ANALYSIS_GROUPS_PROPERTY)
		private final Set<String> analysisGroups;

		/** Constructor. */
		@JsonCreator
		public IndicatorsAndGroups(@JsonProperty(QUALITY_INDICATORS_PROPERTY) Set<String> qualityIndicators,
				@JsonProperty(ANALYSIS_GROUPS_PROPERTY) Set<String> analysisGroups) {
			// The sets are stored as given, without copying, so this object shares them with the
			// code that created it.
			this.qualityIndicators = qualityIndicators;
			this.analysisGroups = analysisGroups;
		}

		/** Getter. */
		public Set<String> getQualityIndicators() {
			return qualityIndicators;
		}

		/** Getter. */
		public Set<String> getAnalysisGroups() {
			return analysisGroups;
		}
	}
}
