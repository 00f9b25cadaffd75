/*
 * Handles anonymous login by username and password. A POST body is parsed into Credentials and
 * checked by the shared AuthenticationManager against the global user and server-option indexes.
 * On success the inherited appendNewSession attaches a new session to a plain-text "success"
 * reply. A failed check returns a plain-text message, not an exception.
 */
package org.solmerio.engine.service.authentication;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;

/** This service performs the plain login via username and password. */
@ASolmeRioService(id = "login/", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioAnonymousService
@ASolmeRioServiceDoc(description = "Performs a login via username and password.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "The string 'success' or an error message.", description = "Expects an instance of class Credentials as payload.")
public class LoginService extends LoginServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException,
			StorageException {

		// The method is checked before the body is parsed.
		query.checkMethod(EHttpMethod.POST);
		// The payload's JSON fields username, password and stayLoggedIn map onto the Credentials
		// fields.
		Credentials credentials = parseObjectFromHttpWithNullCheck(query,
				Credentials.class);

		UserIndex userIndex = openGlobalIndex(UserIndex.class, null);
		ServerOptionIndex optionIndex = openGlobalIndex(
				ServerOptionIndex.class, null);

		// A null result means the name and password did not authenticate.
		User user = AuthenticationManager.getInstance().authenticate(
				credentials.username, credentials.password, userIndex,
				optionIndex);

		if (user == null) {
			// Every failed login gets this same text, which does not say whether the name or the
			// password was wrong.
			return new HttpResult(EMimeType.PLAIN, "Invalid user name or password");
		}

		HttpResult result = new HttpResult(EMimeType.PLAIN, "success");
		// stayLoggedIn is a primitive boolean, so it is false when the JSON omits it.
		return appendNewSession(result, user, credentials.stayLoggedIn);
	}

	/** Contains user credentials. */
	public static final class Credentials {

		/** The user name. */
		@JsonProperty("username")
		public String username;

		/** The password. */
		@JsonProperty("password")
		public String password;

		/** Flag whether we should stay logged in. */
		@JsonProperty("stayLoggedIn")
		public boolean stayLoggedIn;
	}
}
