/*
 * A global index whose values are Strings. All storage behaviour comes from the inherited
 * change-tracking value index base, and the constructor tells that base the value type.
 */
package com.melnevo.core.authenticate.index;

import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IGlobalIndex;

/** The access tokens that app installations on hosting services were given, by installation. */
public class AccessTokenIndex extends ChangeTrackingValueIndexBase<String> implements IGlobalIndex {

	/** Constructor. */
	public AccessTokenIndex() {
		super(String.class);
	}
}
