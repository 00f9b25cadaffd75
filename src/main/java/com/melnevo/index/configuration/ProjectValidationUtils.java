package com.melnevo.index.configuration;

import javax.ws.rs.BadRequestException;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** Checks analysis profiles and the connectors of projects. */
public class ProjectValidationUtils {

	/** Checks that the profile exists, and has a name; throws (400) if not. */
	public static void validateAnalysisProfile(SpecificationLoader specificationLoader, AnalysisProfile analysisProfile,
			SchemaAwareStorageSystem globalStorageSystem) throws BadRequestException {
		if (analysisProfile == null) {
			throw new BadRequestException("Analysis profile not found.");
		}
		if (StringUtils.isEmpty(analysisProfile.getName())) {
			throw new BadRequestException("The analysis profile name is missing.");
		}
	}

	/** Loads and validates each connector of the stored configuration of the project; throws at the first failure. */
	public static void validateConnectorsInProject(String projectId, IndexLayer indexLayer,
			ConfigurationInitializationContext context) throws ProjectConfigurationException, StorageException {
		for (ConnectorConfiguration connector : ProjectConfigurationUtils.getProjectConfiguration(projectId, indexLayer)
				.getConnectors()) {
			ConnectorUtils.loadAndValidateConnector(connector, context, projectId);
		}
	}
}
