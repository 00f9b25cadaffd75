/*
 * Stores the Bitbucket Cloud app's installations, keyed by client key, which is the issuer of the
 * tokens an installation signs. Jackson reads an installation from the lifecycle payload and skips
 * the fields it does not map. Adding keeps an installation under its client key, and removing
 * drops whatever is stored under that key. BitbucketCloudJwtValidator reads this index to accept
 * issuers and to find their shared secrets.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.store.StorageException;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The installations of the Bitbucket Cloud app, by client key. */
public class BitbucketCloudInstallationIndex extends ChangeTrackingValueIndexBase<BitbucketCloudInstallationIndex.BitbucketInstallation>
		implements IGlobalIndex {

	/** Constructor. */
	public BitbucketCloudInstallationIndex() {
		super(BitbucketInstallation.class);
	}

	/** Records the installation. */
	public void addInstallation(BitbucketInstallation installation) throws StorageException {
		// A second installation with the same client key replaces the stored one.
		setValue(installation.getClientKey(), installation);
	}

	/** Forgets the installation. */
	public void removeInstallation(BitbucketInstallation installation) throws StorageException {
		// Only the client key of the given installation matters; its other fields are not
		// compared.
		removeValue(installation.getClientKey());
	}

	/** An installation, as Bitbucket Cloud's "installed" lifecycle event describes it. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class BitbucketInstallation {

		/** The key of the installation, the issuer of the tokens of its requests. */
		@JsonProperty("clientKey")
		private String clientKey;

		/** The secret that the installation signs its tokens with. */
		@JsonProperty("sharedSecret")
		private String sharedSecret;

		/** The account the app is installed for. */
		@JsonProperty("principal")
		private Principal principal;

		/** Returns the client key. */
		public String getClientKey() {
			return clientKey;
		}

		/** Returns the shared secret. */
		public String getSharedSecret() {
			return sharedSecret;
		}

		/** Returns the name of the account the app is installed for. */
		public String getInstallationUsername() {
			// A payload without a principal yields null rather than failing. The enclosing class
			// may read the nested class's private field directly.
			return principal == null ? null : principal.username;
		}
	}

	/** A Bitbucket account. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Principal {

		/** The user name. */
		@JsonProperty("username")
		private String username;
	}
}
