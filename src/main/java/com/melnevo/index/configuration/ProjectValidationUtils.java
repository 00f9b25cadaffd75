/*
 * Validates analysis profiles and project connectors, and builds a throwaway in-memory project
 * whose finding types follow a profile. createDummyProject builds a template from the profile's
 * languages and tools. AnalysisProfileUtils.initDefaultsFromProfile then applies the profile's
 * indicators and enablements to that template. Finally one finding type per enabled finding, plus
 * a schema mapping indicators to groups, goes into the findings schema index. createDummyProject
 * opens the project through getDummyProjectPartition, so both always agree on DUMMY_PROJECT_ID.
 */
package com.melnevo.index.configuration;

import eu.cqse.check.framework.core.EFindingEnablement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.BadRequestException;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.findings.FindingTypeDescription;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mvstore.MVStoreStorageSystemProvider;
import org.solmerio.lib.commons.string.StringUtils;

/** Checks analysis profiles and the connectors of projects. */
public class ProjectValidationUtils {

	/** The id of the project of a dummy index layer. */
	private static final String DUMMY_PROJECT_ID = "dummy";

	/** Checks that the profile exists, and has a name; throws (400) if not. */
	public static void validateAnalysisProfile(SpecificationLoader specificationLoader, AnalysisProfile analysisProfile,
			SchemaAwareStorageSystem globalStorageSystem) throws BadRequestException {
		// Throwing on null lets callers pass a parse or lookup result straight in.
		if (analysisProfile == null) {
			throw new BadRequestException("Analysis profile not found.");
		}
		// Only the name is checked; groups, languages and tools are not looked at here.
		if (StringUtils.isEmpty(analysisProfile.getName())) {
			throw new BadRequestException("The analysis profile name is missing.");
		}
	}

	/** Loads and validates each connector of the stored configuration of the project; throws at the first failure. */
	public static void validateConnectorsInProject(String projectId, IndexLayer indexLayer,
			ConfigurationInitializationContext context) throws ProjectConfigurationException, StorageException {
		// Connectors are checked in their configured order and the first exception propagates, so
		// the later connectors are not checked.
		for (ConnectorConfiguration connector : ProjectConfigurationUtils.getProjectConfiguration(projectId, indexLayer)
				.getConnectors()) {
			ConnectorUtils.loadAndValidateConnector(connector, context, projectId);
		}
	}

	/**
	 * Creates an index layer in memory with one project of the profile, whose finding types and findings schema are
	 * those the analysis derives from the profile: the findings of the template's groups that the profile does not
	 * switch off. The project's configuration, if given, adds nothing to them.
	 */
	public static IndexLayer createDummyProject(SpecificationLoader specificationLoader, AnalysisProfile profile,
			Optional<ProjectConfiguration> configuration, SchemaAwareStorageSystem globalStorageSystem)
			throws TriggerCompilationException, ProjectConfigurationException, StorageException {
		// A fresh index layer is made on each call, so dummy projects of different profiles share
		// no storage.
		IndexLayer indexLayer = new IndexLayer(new MVStoreStorageSystemProvider(null));
		ConfigurationTemplate template = ConfigRegistry.getInstance().createConfigurationTemplate(profile.getLanguages(),
				profile.getTools(), globalStorageSystem);
		// Must run before the loop: it sets each finding's enablement from the profile, and that
		// enablement decides below which findings are kept.
		AnalysisProfileUtils.initDefaultsFromProfile(template, profile, globalStorageSystem);
		FindingsSchemaIndex schemaIndex = getDummyProjectPartition(indexLayer).openProjectIndex(FindingsSchemaIndex.class,
				null);
		Map<String, List<String>> schema = new LinkedHashMap<>();
		for (AnalysisGroupDescriptor group : template.getAnalysisGroups()) {
			for (ConfigurationItemBase item : group.getConfigurationItems()) {
				if (item instanceof FindingDescriptor
						&& ((FindingDescriptor) item).getEnablement() != EFindingEnablement.OFF) {
					// Finding types are keyed "group/finding", e.g. "Naming/LongName", so equal
					// finding names in different groups stay apart.
					schemaIndex.setValue(group.getName() + "/" + item.getName(),
							new FindingTypeDescription(item.getName(), item.getDescription(), group.getName()));
					// Example: group "Naming" in indicator "Structure" with findings A (AUTO) and
					// B (OFF) stores only "Naming/A" and yields {"Structure": ["Naming"]}. A group
					// whose findings are all OFF appears nowhere.
					List<String> groups = schema.computeIfAbsent(getQualityIndicator(profile, group.getName()),
							indicator -> new ArrayList<>());
					// A group with several enabled findings is still listed only once under its
					// indicator.
					if (!groups.contains(group.getName())) {
						groups.add(group.getName());
					}
				}
			}
		}
		// The schema is written once at the end; indicators appear in the order of their first
		// enabled finding, not in the profile's order.
		schemaIndex.setFindingsSchema(schema);
		return indexLayer;
	}

	/** Returns the name of the profile's quality indicator that holds the group; "Code Anomalies" if none does. */
	private static String getQualityIndicator(AnalysisProfile profile, String groupName) {
		// Uses the same first-match rule and the same "Code Anomalies" default as
		// AnalysisProfileUtils uses for template indicators, so the schema groups agree with the
		// template's.
		for (QualityIndicator indicator : profile.getQualityIndicators()) {
			if (indicator.getGroups().contains(new AnalysisGroup(groupName))) {
				return indicator.getName();
			}
		}
		return "Code Anomalies";
	}

	/** Returns the storage of the project of an index layer made by {@link #createDummyProject}. */
	public static SchemaAwareStorageSystem getDummyProjectPartition(IndexLayer dummyIndexLayer) {
		// Opens the storage by the fixed id, so it finds the project only on a layer made by
		// createDummyProject.
		return dummyIndexLayer.openProjectStorageSystem(DUMMY_PROJECT_ID);
	}
}
