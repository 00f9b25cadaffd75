/*
 * A global index holding one access key string per user name; authenticateBasic compares the
 * secret of Basic credentials with the stored value.
 */
package org.solmerio.engine.service.authentication;

import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IGlobalIndex;

/** The access keys of the users, by user name. An access key can be used instead of the password. */
public class AccessKeyIndex extends ChangeTrackingValueIndexBase<String> implements IGlobalIndex {

	/** Constructor. */
	public AccessKeyIndex() {
		super(String.class);
	}
}
