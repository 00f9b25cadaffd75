/*
 * Names the version-control connectors, each with the readable name that
 * ConnectorDescriptorBase.getName reports. findByReadableName maps such a name back to its
 * constant.
 */
package org.solmerio.engine.index.configuration.model;

/** The version control systems a project can read its code from. */
public enum ERepositoryConnector implements IConnectorEnum<ERepositoryConnector> {

	/** A Git repository. */
	GIT("Git"),

	/** A repository on GitHub. */
	GITHUB("GitHub"),

	/** A repository on GitLab. */
	GITLAB("GitLab"),

	/** A repository on a Bitbucket server. */
	BITBUCKET_SERVER("Bitbucket Server"),

	/** A repository on Bitbucket Cloud. */
	BITBUCKET_CLOUD("Bitbucket Cloud"),

	/** A Git repository on Azure DevOps. */
	AZURE_DEVOPS_GIT("Azure DevOps Git");

	/** The readable name. */
	private final String readableName;

	/** Constructor. */
	ERepositoryConnector(String readableName) {
		this.readableName = readableName;
	}

	/** {@inheritDoc} */
	@Override
	public String getReadableName() {
		return readableName;
	}

	/** Returns the connector with the readable name, or null. */
	public static ERepositoryConnector findByReadableName(String readableName) {
		// The search scans the six constants in declaration order.
		for (ERepositoryConnector connector : values()) {
			// The match is exact and case-sensitive: "GitHub" gives GITHUB, but "github" finds
			// nothing. A null argument never matches, because equals(null) is false.
			if (connector.readableName.equals(readableName)) {
				return connector;
			}
		}
		// An unknown name returns null rather than throwing, so callers must check the result.
		return null;
	}
}
