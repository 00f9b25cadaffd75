/*
 * Reads, creates and adjusts analysis profiles and the configuration templates built from them. A
 * project's profile is its embedded profile first, else the stored profile its configuration
 * names; updateAnalysisProfile copies the stored one into the configuration again. Creating a
 * profile parses exported XML, checks it through ProjectValidationUtils and stores it with the
 * current user as owner. initDefaultsFromProfile expects a template made for the same profile,
 * such as one from getTemplateForProfile. It first rebuilds the template's quality indicators from
 * the profile's, then sets each finding's enablement from the option values of the profile's
 * groups.
 */
package com.melnevo.index.configuration;

import com.melnevo.core.migration.MelnevoVersionContainer;

import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.BadRequestException;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.enums.EnumUtils;

/** Helpers for analysis profiles. */
public class AnalysisProfileUtils {

	/** Returns the profile of the project: its embedded profile, else the stored profile it names (or null). */
	public static AnalysisProfile getAnalysisProfile(IndexLayer indexLayer, String projectId) throws StorageException {
		ProjectConfiguration configuration = ProjectConfigurationUtils.getProjectConfiguration(projectId, indexLayer);
		// An embedded profile takes precedence even when the configuration also names a stored
		// profile.
		if (configuration.getEmbeddedProfile() != null) {
			return configuration.getEmbeddedProfile();
		}
		// Returns null when the index holds nothing under the configured name.
		return indexLayer.openAnalysisProfileIndex().getValue(configuration.getAnalysisProfileName());
	}

	/**
	 * Returns the languages of the analysis profile of the project whose meta index is given: its
	 * embedded profile, else the stored profile it names; all languages if the profile names none.
	 */
	public static Set<ELanguage> getSupportedLanguages(MetaIndex metaIndex) throws StorageException {
		ProjectConfiguration configuration = metaIndex.getValue(ProjectConfiguration.class);
		AnalysisProfile profile = null;
		// A missing configuration leaves the profile null, which falls through to all languages
		// below.
		if (configuration != null) {
			profile = configuration.getEmbeddedProfile();
			if (profile == null) {
				// Without an embedded profile, the name is looked up in the global analysis
				// profile index opened from the project's storage.
				profile = metaIndex.getStorageSystem().openGlobalStorageSystem()
						.openGlobalIndex(AnalysisProfileIndex.class, null).getValue(configuration.getAnalysisProfileName());
			}
		}
		// No profile, no language list or an empty one all mean no restriction: a profile listing
		// two languages yields those two, while one listing none yields every ELanguage.
		if (profile == null || profile.getLanguages() == null || profile.getLanguages().isEmpty()) {
			return EnumSet.allOf(ELanguage.class);
		}
		return profile.getLanguages();
	}

	/**
	 * Creates the analysis profile of the exported XML, if the user may create profiles; the user becomes its
	 * owner. Throws (400) if the XML holds no valid profile or one of that name exists.
	 */
	public static AnalysisProfile createAnalysisProfileWithPermissionCheck(byte[] xml,
			AnalysisProfileIndex analysisProfileIndex, SpecificationLoader specificationLoader,
			ServicePermissions permissions, SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException, UnauthorizedException {
		// The permission check comes first, so a user without the right is refused before the XML
		// is parsed or anything is stored.
		permissions.checkGlobalPermission(EGlobalPermission.CREATE_ANALYSIS_PROFILES);
		AnalysisProfile profile = MelnevoVersionContainer.fromXml(xml, AnalysisProfile.class,
				EAnalysisProfileVersion.CURRENT_VERSION, "analysis profile");
		// Throws BadRequestException (400) if parsing gave no profile or a profile without a name,
		// so the lookup below always has a name.
		ProjectValidationUtils.validateAnalysisProfile(specificationLoader, profile, globalStorageSystem);
		// The name is the key in the index, so an existing profile of that name is never
		// overwritten here.
		if (analysisProfileIndex.getValue(profile.getName()) != null) {
			throw new BadRequestException("Analysis profile '" + profile.getName() + "' already exists.");
		}
		analysisProfileIndex.setValue(profile.getName(), profile);
		// Ownership is recorded only after the profile is stored, under the same name that serves
		// as index key.
		permissions.createPermissionModifier().makeCurrentUserOwner(EBasicPermissionScope.ANALYSIS_PROFILES,
				profile.getName());
		return profile;
	}

	/** Returns the languages the analysis supports, in the order they are listed. */
	public static List<ELanguage> getSupportedLanguages() {
		// Lists every ELanguage constant in declaration order; Arrays.asList gives a fixed-size
		// list, so adding or removing throws UnsupportedOperationException.
		return Arrays.asList(ELanguage.values());
	}

	/**
	 * Sets the defaults of the template's finding descriptors from the profile: a finding that the profile's group of
	 * the same name sets to an enablement (e.g. "OFF") gets that enablement.
	 */
	public static void initDefaultsFromProfile(ConfigurationTemplate template, AnalysisProfile profile,
			SchemaAwareStorageSystem globalStorageSystem) {
		// Runs first because it clears and rebuilds the template's quality indicators; the
		// enablements set below do not depend on that step.
		initQualityIndicatorsFromProfile(template, profile);
		// A group listed in several indicators is visited once per indicator, and the values of
		// the last visit win.
		for (QualityIndicator indicator : profile.getQualityIndicators()) {
			for (AnalysisGroup group : indicator.getGroups()) {
				AnalysisGroupDescriptor descriptor = template.getAnalysisGroup(group.getName());
				// Profile groups that the template does not contain are skipped.
				if (descriptor == null) {
					continue;
				}
				for (ConfigurationItemBase item : descriptor.getConfigurationItems()) {
					// Option values are keyed by item name and parsed ignoring case, so an option
					// "off" on item "X" gives OFF; an item without an option keeps its default.
					String value = group.getOptionValue(item.getName());
					EFindingEnablement enablement = value == null ? null
							: EnumUtils.valueOfIgnoreCase(EFindingEnablement.class, value);
					// Only finding descriptors take an enablement; other items are read but left
					// unchanged.
					if (item instanceof FindingDescriptor && enablement != null) {
						((FindingDescriptor) item).setEnablement(enablement);
					}
				}
			}
		}
	}

	/** Returns the configuration template of the profile's languages and tools. */
	public static ConfigurationTemplate getTemplateForProfile(AnalysisProfile profile,
			SchemaAwareStorageSystem globalStorageSystem) throws ProjectConfigurationException {
		// The template depends only on the profile's languages and tools, not on its groups or
		// options.
		return ConfigRegistry.getInstance().createConfigurationTemplate(profile.getLanguages(), profile.getTools(),
				globalStorageSystem);
	}

	/** Returns the profile's analysis group of the name, in any quality indicator, or null. */
	public static AnalysisGroup getAnalysisGroup(AnalysisProfile profile, String groupName) {
		for (QualityIndicator indicator : profile.getQualityIndicators()) {
			for (AnalysisGroup group : indicator.getGroups()) {
				// The first match in indicator order wins; a null groupName matches nothing, so
				// the method returns null.
				if (group.getName().equals(groupName)) {
					return group;
				}
			}
		}
		return null;
	}

	/**
	 * Sets the template's quality indicators to those of the profile, each with the template's groups that it holds;
	 * the groups that no indicator of the profile holds go to "Code Anomalies".
	 */
	private static void initQualityIndicatorsFromProfile(ConfigurationTemplate template, AnalysisProfile profile) {
		// Clearing first drops whatever indicators the template came with, so a second call gives
		// the same result as the first.
		template.getQualityIndicators().clear();
		// Keeps insertion order: the profile's indicators in their order, then "Code Anomalies" if
		// it is added below.
		Map<String, QualityIndicatorTemplate> indicators = new LinkedHashMap<>();
		for (QualityIndicator indicator : profile.getQualityIndicators()) {
			// Every profile indicator is listed, even when none of the template's groups falls
			// into it; such an indicator has no group names.
			indicators.put(indicator.getName(), new QualityIndicatorTemplate(indicator.getName()));
		}
		for (AnalysisGroupDescriptor group : template.getAnalysisGroups()) {
			// Default for groups that no indicator holds; if the profile has an indicator of that
			// very name, these groups join it through computeIfAbsent.
			String indicatorName = "Code Anomalies";
			for (QualityIndicator indicator : profile.getQualityIndicators()) {
				// The first indicator holding the group wins, so a group listed twice appears only
				// under the first; the test relies on AnalysisGroup equality for an instance built
				// from the name alone.
				if (indicator.getGroups().contains(new AnalysisGroup(group.getName()))) {
					indicatorName = indicator.getName();
					break;
				}
			}
			// Example: profile indicator "A" holding g1, with template groups g1 and g2, gives A
			// with [g1] and Code Anomalies with [g2].
			indicators.computeIfAbsent(indicatorName, QualityIndicatorTemplate::new).getGroupNames().add(group.getName());
		}
		template.getQualityIndicators().addAll(indicators.values());
	}

	/**
	 * Embeds the current version of the project's named analysis profile in its stored configuration and returns the
	 * profile the project now uses (the embedded one if the named profile no longer exists).
	 */
	public static AnalysisProfile updateAnalysisProfile(AnalysisProfileIndex analysisProfileIndex,
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		// The configuration comes from the project's own meta index; the profile it names is
		// looked up in the given index.
		MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration configuration = metaIndex.getValue(ProjectConfiguration.class);
		AnalysisProfile profile = analysisProfileIndex.getValue(configuration.getAnalysisProfileName());
		// When the named profile is gone, the configuration is left unchanged and the old embedded
		// copy is returned, which may be null.
		if (profile == null) {
			return configuration.getEmbeddedProfile();
		}
		// Overwrites any earlier embedded copy and writes the configuration back, so later reads
		// through getAnalysisProfile see this version.
		configuration.setEmbeddedProfile(profile);
		metaIndex.setValue(configuration, ProjectConfiguration.class);
		return profile;
	}
}
