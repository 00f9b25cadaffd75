package com.melnevo.core.authenticate.github;

import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IGlobalIndex;

/** The OAuth access tokens that users got from GitHub on their last login, by user name. */
public class OAuthTokenIndex extends ChangeTrackingValueIndexBase<String> implements IGlobalIndex {

	/** Constructor. */
	public OAuthTokenIndex() {
		super(String.class);
	}
}
