/*
 * Logs a user in from a SAML 2.0 POST. The SAMLResponse value in the body is resolved to a
 * SamlUser against all configured auth.saml server options. The matching Melnevo user is looked up
 * and, if missing and the server allows it, created in the server's default group. Known users
 * without deny all get a new session and a redirect to index.html; everyone else receives a
 * plain-text refusal.
 */
package com.melnevo.service.authenticate;

import com.melnevo.core.authenticate.saml.SamlAuthenticationOption;
import com.melnevo.core.authenticate.saml.SamlConfigurationCache;
import com.melnevo.core.authenticate.saml.SamlUser;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AuthenticationManager;
import org.solmerio.engine.service.authentication.LoginServiceBase;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.PreconditionFailedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserGroupUtils;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Handles the users SAML 2.0 login */
@ASolmeRioAnonymousService
@ASolmeRioService(id = "auth-saml", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Handles the redirection of the SAML 2.0 authentication.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "redirection to Melnevo", description = "Handled SAML response.")
public class SamlAuthenticationService extends LoginServiceBase {

	/** The parameter that contains the SAML response xml when sent in the POST. */
	private static final String SAML_RESPONSE_PARAMETER = "SAMLResponse";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.POST);
		String content = query.getContent();
		// The body must begin with the parameter name and an equals sign; for "SAMLResponse=abc"
		// the text "abc" is passed on as it stands.
		if (!content.startsWith(SAML_RESPONSE_PARAMETER + "=")) {
			throw new BadRequestException("Invalid SAML response! Expecting parameter " + SAML_RESPONSE_PARAMETER + " in body!");
		}
		String samlResponse = StringUtils.stripPrefix(content, SAML_RESPONSE_PARAMETER + "=");
		// The options list is read fresh from the option index on every request.
		SamlUser samlUser = SamlConfigurationCache.getInstance().getUserFromResponse(samlResponse,
				getSamlOptions());
		String userName = samlUser.getMelnevoUserName();
		UserIndex userIndex = openGlobalIndex(UserIndex.class, null);
		User user = userIndex.getValue(userName);
		// Auto-creation depends on the SAML server that produced the response, not on a global
		// setting.
		if (user == null && samlUser.getSamlServer().autoCreateUsers) {
			user = createMelnevoUser(samlUser, userName, userIndex);
		}

		// Auto-created users also pass through this check, and the refusal is returned as a normal
		// result rather than thrown.
		if (user == null || AuthenticationManager.isDenyAll(user)) {
			return new HttpResult(EMimeType.PLAIN, "User " + userName + " is not known to Melnevo or is blocked via 'deny all'. Please contact your administrator.");
		}

		HttpResult result = HttpResult.createRedirect("index.html", getServiceInfo());
		return appendNewSession(result, user, false);
	}

	// Builds the new account from the SAML attributes named in the server option, with empty
	// strings for missing ones, and the authenticator "SAML only".
	private User createMelnevoUser(SamlUser samlUser, String userName, UserIndex userIndex)
			throws PreconditionFailedException, StorageException {
		SamlAuthenticationOption samlServer = samlUser.getSamlServer();
		String mail = StringUtils.emptyIfNull(samlUser.getAttribute(samlServer.mailAttribute));
		String firstName = StringUtils.emptyIfNull(samlUser.getAttribute(samlServer.firstNameAttribute));
		String lastName = StringUtils.emptyIfNull(samlUser.getAttribute(samlServer.lastNameAttribute));
		User user = new User(userName, firstName, lastName, mail, "SAML only");
		UserGroupIndex groupIndex = openGlobalIndex(UserGroupIndex.class, null);
		// The default group is checked first, so a missing group throws before the user is added
		// to groups or saved.
		if (groupIndex.getValue(samlServer.newUserGroup) == null) {
			throw new PreconditionFailedException(
					"Default user group " + samlServer.newUserGroup + " is not known to Melnevo. Please contact your administrator.");
		}
		UserGroupUtils.addUserToGroups(user, Collections.singleton(samlServer.newUserGroup),
				groupIndex);
		// Group membership is set before the user is stored, and caches are invalidated only after
		// storing.
		userIndex.setUser(user, getIndexLayer().getMessageBroker());
		UserGroupUtils.invalidateCaches(getIndexLayer().getMessageBroker());

		return user;
	}

	private List<SamlAuthenticationOption> getSamlOptions() throws StorageException {
		ServerOptionIndex optionIndex = openGlobalIndex(ServerOptionIndex.class, null);

		// Each auth.saml option is cast to SamlAuthenticationOption; the map keys are dropped and
		// only the values are kept.
		return CollectionUtils
				.map(ServerOptionRegistry.getInstance().getServerMultiOptionAll(
						"auth.saml", optionIndex)
						.values(), option -> (SamlAuthenticationOption) option);
	}

}
