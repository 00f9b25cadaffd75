package com.melnevo.service.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.EConnectorType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Can be used for transporting connector information between backend and frontends. It differs from
 * {@link ConnectorDescriptorBase} in that it is always exported to and can be created from JSON.
 */
@ExportToTypeScript
public class ConnectorDescriptorTransport {

	/**
	 * These names are shared by the field annotations and the creator parameters, so serialization
	 * and deserialization use the same JSON keys.
	 */
	private static final String NAME_PROPERTY = "name";
	private static final String DESCRIPTION_PROPERTY = "description";
	private static final String URL_PROPERTY = "url";
	private static final String CONNECTOR_TYPE_PROPERTY = "connectorType";
	private static final String CONNECTOR_ENUM_PROPERTY = "connectorEnum";
	private static final String OPTIONS_PROPERTY = "options";
	private static final String LOGO_URL_PROPERTY = "logoUrl";

	/** Unique name, used for displaying and as reference in configurations. */
	@JsonProperty(NAME_PROPERTY)
	public final String name;

	/** Descriptive sentence to describe this connector type. */
	@JsonProperty(DESCRIPTION_PROPERTY)
	public final String description;

	/** URL to connector-specific documentation. */
	@JsonProperty(URL_PROPERTY)
	public final String url;

	/** Type of connector (i.e. Git-like, Mercurial-like or Subversion-like...). */
	@JsonProperty(CONNECTOR_TYPE_PROPERTY)
	public final EConnectorType connectorType;

	/** The instance connector implementation. */
	@JsonProperty(CONNECTOR_ENUM_PROPERTY)
	public final String connectorEnum;

	/** The options that must be specified to set up the connector. */
	@JsonProperty(OPTIONS_PROPERTY)
	public final List<ConfigOptionDescriptorBase> options;

	/**
	 * Specifies whether to show a logo in connector overviews restricted to this connector type. Expected to be a URL
	 * to an image.
	 */
	@JsonProperty(LOGO_URL_PROPERTY)
	@Nullable
	public final String logoUrl;

	/** Constructor. */
	@JsonCreator
	public ConnectorDescriptorTransport(@JsonProperty(NAME_PROPERTY) String name,
			@JsonProperty(DESCRIPTION_PROPERTY) String description, @JsonProperty(URL_PROPERTY) String url,
			@JsonProperty(CONNECTOR_TYPE_PROPERTY) EConnectorType connectorType,
			@JsonProperty(CONNECTOR_ENUM_PROPERTY) String connectorEnum,
			@JsonProperty(OPTIONS_PROPERTY) List<ConfigOptionDescriptorBase> options,
			@JsonProperty(LOGO_URL_PROPERTY) @Nullable String logoUrl) {
		// The options list is stored as passed in, with no sorting, unlike the constructor that
		// takes a descriptor.
		this.name = name;
		this.description = description;
		this.url = url;
		this.connectorType = connectorType;
		this.connectorEnum = connectorEnum;
		this.options = options;
		this.logoUrl = logoUrl;
	}

	/** Constructor. */
	public ConnectorDescriptorTransport(ConnectorDescriptorBase descriptor) {
		this.name = descriptor.getName();
		this.description = descriptor.getDescription();
		this.url = descriptor.getUrl();
		this.connectorType = descriptor.getConnectorType();
		// Transports the constant's name() string rather than the enum itself.
		this.connectorEnum = descriptor.connectorEnum.name();
		this.logoUrl = descriptor.getLogoUrl();
		// Clients receive the options in the order given by the visibility comparator, not in the
		// descriptor's own order.
		this.options =
				CollectionUtils.sort(descriptor.getOptions(), ConfigOptionDescriptorBase.getByVisibilityComparator());
	}
}
