package org.solmerio.engine.service.user;

import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.service.shared.data.User;

/** The users, by user name. */
public class UserIndex extends ChangeTrackingValueIndexBase<User> implements IGlobalIndex {

	/** Constructor. */
	public UserIndex() {
		super(User.class);
	}
}
