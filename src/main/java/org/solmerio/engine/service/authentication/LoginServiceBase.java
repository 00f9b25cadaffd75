package org.solmerio.engine.service.authentication;

import java.util.concurrent.TimeUnit;

import javax.ws.rs.core.HttpHeaders;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.Pair;

/** Base class of the services users log in with: they start a session once the user is known. */
public abstract class LoginServiceBase extends SolmeRioServiceBase {

	/** How long a session lasts if the user does not stay logged in. */
	private static final long SESSION_HOURS = 8;

	/** How long a session lasts if the user stays logged in. */
	private static final long STAY_LOGGED_IN_DAYS = 30;

	/** Starts a session for the user and adds its cookie to the result. */
	protected HttpResult appendNewSession(HttpResult result, User user, boolean stayLoggedIn) throws StorageException {
		long duration;
		if (stayLoggedIn) {
			duration = TimeUnit.DAYS.toMillis(STAY_LOGGED_IN_DAYS);
		} else {
			duration = TimeUnit.HOURS.toMillis(SESSION_HOURS);
		}
		String token = openGlobalIndex(SessionIndex.class, null).createSession(user.getUsername(),
				System.currentTimeMillis() + duration);
		String cookie = AuthenticationRequestHandler.SESSION_COOKIE_NAME + "=" + token + "; Path=/; HttpOnly";
		if (stayLoggedIn) {
			cookie += "; Max-Age=" + TimeUnit.MILLISECONDS.toSeconds(duration);
		}
		result.addHeader(new Pair<>(HttpHeaders.SET_COOKIE, cookie));
		return result;
	}
}
