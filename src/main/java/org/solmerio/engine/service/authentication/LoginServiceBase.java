/*
 * Gives login services one step to finish a login: once a subclass knows the user,
 * appendNewSession opens the global session index, has a session cookie made for the user and
 * attaches it to the result as a Set-Cookie header.
 */
package org.solmerio.engine.service.authentication;

import javax.ws.rs.core.HttpHeaders;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.Pair;

/** Base class of the services users log in with: they start a session once the user is known. */
public abstract class LoginServiceBase extends SolmeRioServiceBase {

	/** Starts a session for the user and adds its cookie to the result. */
	protected HttpResult appendNewSession(HttpResult result, User user, boolean stayLoggedIn) throws StorageException {
		String cookie = AuthenticationRequestHandler.createSessionCookie(user, openGlobalIndex(SessionIndex.class, null),
				stayLoggedIn);
		// The same result object is returned, so a caller can return this call directly.
		result.addHeader(new Pair<>(HttpHeaders.SET_COOKIE, cookie));
		return result;
	}
}
