package com.melnevo.core.authenticate.github;

import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.store.StorageException;

/** The OAuth access tokens that users got from GitHub on their last login, by user name. */
public class OAuthTokenIndex extends ChangeTrackingValueIndexBase<String> implements IGlobalIndex {

	/** Constructor. */
	public OAuthTokenIndex() {
		super(String.class);
	}

	/** Removes the token of the user (a revoked authorization). */
	public void removeToken(String username) throws StorageException {
		removeValue(username);
	}
}
