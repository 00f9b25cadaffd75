/*
 * Holds a project's id, name, alias, profile reference, optional embedded profile and connector
 * configurations, all mapped to JSON by Jackson. validateIdentifiers checks only the identity
 * fields and returns the first problem as a message. validate first requires a profile, then loads
 * every connector and checks that it can reach its system, through retrieveConnectors.
 * retrieveConnectors builds one ConfigurationInitializationContext from the index layer and the
 * global credentials index, and hands each connector configuration to ConnectorUtils in the order
 * the connectors were added.
 */
package org.solmerio.engine.index.configuration.instance;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;

/** The configuration of a project: its identity, its analysis profile and its connectors. */
public class ProjectConfiguration {

	/** The id. */
	@JsonProperty("id")
	private String id;

	/** The name. */
	@JsonProperty("name")
	private String name;

	/** The alias, or null. */
	@JsonProperty("alias")
	private String alias;

	/** The name of the analysis profile. */
	@JsonProperty("analysisProfileName")
	private String analysisProfileName;

	/** The id of the parent project, or null. */
	@JsonProperty("parentProjectId")
	private String parentProjectId;

	/** A profile stored with the project instead of a shared one, or null. */
	@JsonProperty("embeddedProfile")
	private AnalysisProfile embeddedProfile;

	/** The connectors. */
	@JsonProperty("connectors")
	private List<ConnectorConfiguration> connectors = new ArrayList<>();

	/** The description, or null. */
	@JsonProperty("description")
	private String description;

	/** Constructor for deserialization. */
	public ProjectConfiguration() {
	}

	/** Constructor. */
	public ProjectConfiguration(String name, String id, String analysisProfileName) {
		// The parameters come in the order name, id, profile name, which differs from the field
		// order, so take care with positional arguments. The alias, parent id and embedded profile
		// stay null, and the connector list starts empty.
		this.name = name;
		this.id = id;
		this.analysisProfileName = analysisProfileName;
	}

	/** Sets the description. */
	public void setDescription(String description) {
		this.description = description;
	}

	/** Adds the connector. */
	public void addConnector(ConnectorConfiguration connector) {
		// No duplicate check is made. Connectors keep their insertion order, and
		// retrieveConnectors loads them in that order.
		connectors.add(connector);
	}

	/** Returns the id. */
	public String getId() {
		return id;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Sets the name. */
	public void setName(String name) {
		this.name = name;
	}

	/** Returns the alias, or null. */
	public String getAlias() {
		return alias;
	}

	/** Sets the alias. */
	public void setAlias(String alias) {
		this.alias = alias;
	}

	/** Returns the name of the analysis profile. */
	public String getAnalysisProfileName() {
		return analysisProfileName;
	}

	/** Returns the id of the parent project, or null. */
	public String getParentProjectId() {
		return parentProjectId;
	}

	/** Returns the profile stored with the project, or null. */
	public AnalysisProfile getEmbeddedProfile() {
		return embeddedProfile;
	}

	/** Sets the profile stored with the project. */
	public void setEmbeddedProfile(AnalysisProfile embeddedProfile) {
		this.embeddedProfile = embeddedProfile;
	}

	/** Returns the connectors. */
	public UnmodifiableList<ConnectorConfiguration> getConnectors() {
		// Callers get a read-only list, so connectors can be added only through addConnector.
		return CollectionUtils.asUnmodifiable(connectors);
	}

	/** Returns a message saying which identifier (id, name, alias) is missing or invalid, or empty if all are valid. */
	public Optional<String> validateIdentifiers() {
		// The checks run in a fixed order (id present, id characters, name present, alias
		// characters) and stop at the first failure, so a missing id hides a missing name.
		if (StringUtils.isEmpty(id)) {
			return Optional.of("The project id is missing.");
		}
		if (!ProjectConfigurationUtils.isValidIdOrAlias(id)) {
			return Optional.of("The project id '" + id
					+ "' contains invalid characters! Allowed characters are -_.a-zA-Z0-9");
		}
		if (StringUtils.isEmpty(name)) {
			return Optional.of("The project name is missing.");
		}
		// The alias is optional: a null or empty alias skips the character check.
		if (!StringUtils.isEmpty(alias) && !ProjectConfigurationUtils.isValidIdOrAlias(alias)) {
			return Optional.of("The alias contains invalid characters! Allowed characters are -_.a-zA-Z0-9");
		}
		return Optional.empty();
	}

	/**
	 * Checks that the analysis profile exists and that every connector loads with its options and reaches its
	 * system.
	 */
	public void validate(IndexLayer indexLayer, String username, AnalysisProfile analysisProfile)
			throws ProjectConfigurationException, StorageException {
		// Either the profile looked up by the caller or the embedded profile is enough. The error
		// comes only when both are null, and the message names analysisProfileName.
		if (analysisProfile == null && embeddedProfile == null) {
			throw new ProjectConfigurationException("Analysis profile not found: " + analysisProfileName);
		}
		// Passing true makes every connector also contact its system. The loaded descriptors are
		// discarded, and the first failure propagates as an exception.
		retrieveConnectors(indexLayer, username, this, true);
	}

	/** Loads the connectors of the configuration on behalf of the user, and validates them if asked to. */
	public static List<ConnectorDescriptorBase> retrieveConnectors(IndexLayer indexLayer, String username,
			ProjectConfiguration configuration, boolean validate) throws ProjectConfigurationException, StorageException {
		// A null username becomes Optional.empty(). The reason is always PROJECT_CREATION here,
		// even when the call comes from validate.
		ConfigurationInitializationContext context = new ConfigurationInitializationContext(Optional.ofNullable(username),
				indexLayer, indexLayer.openGlobalIndex(ExternalCredentialsIndex.class),
				ConfigurationInitializationContext.EInitializationReason.PROJECT_CREATION);
		List<ConnectorDescriptorBase> descriptors = new ArrayList<>();
		for (ConnectorConfiguration connector : configuration.getConnectors()) {
			// The project id goes along with each connector. A load error stops the loop, so no
			// partial list is returned.
			ConnectorDescriptorBase<?, ?, ?> descriptor = ConnectorUtils.loadConnector(connector, context,
					configuration.getId());
			// With validate false, connectors are only loaded (options set and init run) and no
			// external system is contacted.
			if (validate) {
				ConnectorUtils.validateConnector(descriptor);
			}
			descriptors.add(descriptor);
		}
		return descriptors;
	}
}
