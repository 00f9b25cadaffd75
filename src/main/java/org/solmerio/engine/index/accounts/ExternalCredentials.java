/*
 * Holds stored credentials for an external system as an immutable JSON value, with an optional
 * nested record of the connector they serve. Jackson builds both classes through their annotated
 * constructors. The nested record is written as the connector kind plus the constant name from
 * getConnectorEnumName, and read back by resolving that name, ignoring case, in the enum that the
 * kind selects. So the kind decides how the name is read, and the connector must be an enum
 * constant for writing to work.
 */
package org.solmerio.engine.index.accounts;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.configuration.model.EConnectorType;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.model.IConnectorEnum;
import org.solmerio.lib.commons.enums.EnumUtils;

/** Stored credentials for an external system: its location, a user name and a password or token. */
public class ExternalCredentials {

	/** The name under which the credentials are stored. */
	@JsonProperty("credentialsName")
	public final String credentialsName;

	/** The location of the external system. */
	@JsonProperty("uri")
	public final String uri;

	/** The user name. */
	@JsonProperty("username")
	public final String username;

	/** The password or token. */
	@JsonProperty("password")
	public final String password;

	/** The kind of connector the credentials are for, or null. */
	@JsonProperty("connectorTypeInfo")
	public final ConnectorTypeInfo connectorTypeInfo;

	/** Constructor. */
	@JsonCreator
	public ExternalCredentials(@JsonProperty("credentialsName") String credentialsName, @JsonProperty("uri") String uri,
			@JsonProperty("username") String username, @JsonProperty("password") String password,
			@JsonProperty("connectorTypeInfo") ConnectorTypeInfo connectorTypeInfo) {
		// Values are kept as given and none is checked, so any of them, the connector info
		// included, may be null.
		this.credentialsName = credentialsName;
		this.uri = uri;
		this.username = username;
		this.password = password;
		this.connectorTypeInfo = connectorTypeInfo;
	}

	/** The kind of connector, and which one, that credentials are for. */
	public static class ConnectorTypeInfo {

		/** The kind of connector. */
		@JsonProperty("connectorType")
		public final EConnectorType connectorType;

		/** The connector. */
		public final IConnectorEnum<?> connectorEnum;

		/** Constructor. */
		public ConnectorTypeInfo(EConnectorType connectorType, IConnectorEnum<?> connectorEnum) {
			this.connectorType = connectorType;
			this.connectorEnum = connectorEnum;
		}

		/** Constructor for deserialization: the connector is given by the name of its constant. */
		@JsonCreator
		public ConnectorTypeInfo(@JsonProperty("connectorType") EConnectorType connectorType,
				@JsonProperty("connectorEnum") String connectorEnumName) {
			// Only ISSUE_TRACKER resolves in EIssueTracker; every other kind, a null kind
			// included, resolves the name in ERepositoryConnector.
			this(connectorType, connectorType == EConnectorType.ISSUE_TRACKER
					? EnumUtils.valueOfIgnoreCase(EIssueTracker.class, connectorEnumName)
					: EnumUtils.valueOfIgnoreCase(ERepositoryConnector.class, connectorEnumName));
		}

		/** Returns the name of the constant of the connector, as stored. */
		@JsonProperty("connectorEnum")
		public String getConnectorEnumName() {
			// The cast requires the connector to be an enum constant; name() gives the exact
			// constant, which the deserializing constructor matches back ignoring case.
			return ((Enum<?>) connectorEnum).name();
		}
	}
}
