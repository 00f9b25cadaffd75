package org.solmerio.engine.service.shared.data;

/** The remote servers that groups and their users can be imported from and synchronized with. */
public enum EAuthenticationTool {

	/** A directory server spoken to over LDAP. */
	LDAP
}
