package com.melnevo.core.authenticate.saml;

import org.solmerio.engine.index.shared.IOption;

/**
 * The settings of a SAML 2.0 identity provider users can log in with. Stored as the server multi
 * option {@value #OPTION_NAME} with the provider's name as selector.
 */
public class SamlAuthenticationOption implements IOption {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The name of the server option. */
	public static final String OPTION_NAME = "auth.saml";

	/** The URL of the identity provider's metadata, which names its entity id and signing key. */
	public String idpMetadataUrl;

	/** The entity id of this server at the identity provider, which responses must name as their audience. */
	public String serviceProviderEntityId;

	/** The attribute that holds the user name, or null to take the subject's NameID. */
	public String userNameAttribute;

	/** The attribute that holds the e-mail address. */
	public String mailAttribute = "mail";

	/** The attribute that holds the first name. */
	public String firstNameAttribute = "givenName";

	/** The attribute that holds the last name. */
	public String lastNameAttribute = "sn";

	/** Whether users unknown here are created on their first login. */
	public boolean autoCreateUsers;

	/** The group that users created on their first login join. */
	public String newUserGroup;

	/** {@inheritDoc} */
	@Override
	public String validate() {
		if (idpMetadataUrl == null || idpMetadataUrl.isEmpty()) {
			return "The URL of the identity provider's metadata is missing.";
		}
		if (serviceProviderEntityId == null || serviceProviderEntityId.isEmpty()) {
			return "The entity id of this server as service provider is missing.";
		}
		if (autoCreateUsers && (newUserGroup == null || newUserGroup.isEmpty())) {
			return "Users can only be created on their first login if a group for them is given.";
		}
		return null;
	}
}
