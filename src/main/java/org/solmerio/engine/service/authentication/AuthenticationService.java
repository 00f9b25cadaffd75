package org.solmerio.engine.service.authentication;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This service provides information on user management (e.g. if given users can
 * change passwords) and is defined as follows:
 * 
 * <ul>
 * 
 * <li><code>GET</code>: retrieves information on a given user</li>
 * <li><code>PUT</code>: changes passwords</li>
 * </ul>
 */
@ASolmeRioService(id = "authentication", scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service for retrieving authenticator information and changing a users password.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Map<String, Boolean>", description = "Returns a map: { mapping: { AUTHENTICATORNAME: true/false, .. }, active: * AUTHENTICATORNAME } "
				+ "for the current user or all available ones if the parameter all is used."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "String 'success' or 'failure'", description =
				"Used to change a users password. Requires an object of the form { username: <USERNAME>, newPassword: <NEWPASSWORD>, oldPassword: <OLDPASSWORD>}"
				+ " to be passed via JSON") })
@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = AuthenticationService.ALL_PARAMETER, description = "If this is true, the authenticator map for all users is returned.")
public class AuthenticationService extends SolmeRioServiceBase {
	
	/** Parameter to set when querying for all users. */
	public static final String ALL_PARAMETER = "all";
	
	/** The authentication manager used. */
	private final AuthenticationManager authManager = AuthenticationManager
			.getInstance();

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException,
			StorageException {
		UserIndex index = openGlobalIndex(UserIndex.class, null);
		ServerOptionIndex optionIndex = IndexUtils
				.openServerOptionIndex(getGlobalStorageSystem());
		switch (query.getMethod()) {
		case GET:
			return processGetRequest(query, index, optionIndex);
		case PUT:
			return processPutRequest(query, index, optionIndex);
		default:
			throw new MethodNotSupportedException(query);
		}
	}

	/**
	 * Retrieves requested information (which is either a mapping of usernames
	 * to whether password changing is allowed for that user OR whether that
	 * user allows password changing).
	 */
	private HttpResult processGetRequest(HttpQuery query, UserIndex index,
			ServerOptionIndex optionIndex) throws StorageException, ServiceException {
		String userName = query.getTarget();
		User user = index.getValue(userName);
		// With "all", the permission depends on the target. No user name requires CREATE_USERS; a
		// named user requires EDIT on that user. The user may still be unknown here, and the reply
		// then uses the default active authenticator.
		if (query.getBooleanParameter(ALL_PARAMETER)) {
			if (StringUtils.isEmpty(userName)) {
				getPermissions().checkGlobalPermission(
						EGlobalPermission.CREATE_USERS);
			} else {
				getPermissions().checkBasicPermission(
						EBasicPermissionScope.USERS, userName,
						EBasicPermission.EDIT);
			}
			AuthenticatorMappingReply reply = createAuthenticatorDisplayMap(
					optionIndex, user);
			return serializeObjectToHttp(reply, query);
		}

		// Without "all", a caller may only ask about their own existing account. An unknown user
		// or another user's name is rejected.
		if (user == null || !userName.equals(getUser().getUsername())) {
			throw new InternalServiceException("Illegal Parameters/Access Denied! Query was: "
					+ query);
		}

		// The stored authenticator string is reduced to an authenticator name for the lookup.
		String authName = AuthenticationManager.getAuthenticatorName(user
				.getAuthenticator());
		return serializeObjectToHttp(authManager
				.getAuthenticator(authName).allowsPasswordChanges(), query);
	}

	/**
	 * Creates an {@link AuthenticatorMappingReply}.
	 */
	private AuthenticatorMappingReply createAuthenticatorDisplayMap(
			ServerOptionIndex optionIndex, User user) throws StorageException {
		AuthenticatorMappingReply reply = new AuthenticatorMappingReply();
		// Reply keys are the raw authenticator strings from the option index. The name derived
		// from each string is used only to find the authenticator.
		for (String authenticatorString : authManager
				.getAuthenticatorNames(optionIndex)) {
			String authenticatorName = AuthenticationManager
					.getAuthenticatorName(authenticatorString);

			IUserAuthenticator authenticator = authManager
					.getAuthenticator(authenticatorName);
			reply.canChangePassword.put(authenticatorString,
					authenticator.allowsPasswordChanges());
			reply.canSwitchAuthenticator.put(authenticatorString,
					authenticator.allowsSwitching());
		}

		// Without a user, the active authenticator falls back to the fixed value "HashedStored".
		if (user == null) {
			reply.active = "HashedStored";
		} else {
			String authenticator = user.getAuthenticator();
			String authenticatorName = AuthenticationManager
					.getAuthenticatorName(authenticator);
			reply.active = authManager.getAuthenticator(authenticatorName)
					.getDisplayName(authenticator);
		}

		return reply;
	}

	/**
	 * Authenticates the given username/password combination and (if that
	 * succeeds) replaces the password with the given new password.
	 */
	private HttpResult processPutRequest(HttpQuery query, UserIndex index,
			ServerOptionIndex optionIndex) throws ServiceException,
			StorageException {
		User user = null;
		PasswordChangeRequest changeRequest = null;
		try {
			// Errors from parsing the payload and from authentication both surface as
			// InternalServiceException.
			changeRequest = JsonUtils.deserializeFromJsonWithNullCheck(
					query.getContent(), PasswordChangeRequest.class);
			user = authManager.authenticate(changeRequest.username,
					changeRequest.oldPassword, index, optionIndex);
		} catch (SolmeRioException e) {
			throw new InternalServiceException(e);
		}

		// A wrong old password or unknown user gives a failure result, not an error. An empty new
		// password is an error, and it is only checked after authentication succeeds.
		if (user == null) {
			return createFailureResult();
		} else if (StringUtils.isEmpty(changeRequest.newPassword)) {
			throw new InternalServiceException("Cannot set empty password!");
		}

		// check if current user is allowed to change password of selected user
		getPermissions().checkUserEdit(getUser(), user);

		// The user is read again from the index so the record that gets the new authenticator is
		// the stored one that is written back.
		user = index.getValue(user.getUsername());
		String authenticatorName = AuthenticationManager
				.getAuthenticatorName(user.getAuthenticator());
		IUserAuthenticator authenticator = authManager
				.getAuthenticator(authenticatorName);
		// Authenticators that do not allow password changes report failure, and the user is left
		// unchanged.
		if (authenticator.allowsPasswordChanges()) {
			user.setAuthenticator(authenticator
					.generateNewAuthenticator(changeRequest.newPassword));
			index.setUser(user, getServiceInfo().getMessageBroker());
			return createSuccessResult();
		} else {
			return createFailureResult();
		}
	}

	/**
	 * Wrapper class that is passed in as JSON when issuing a PUT request for
	 * changing the password.
	 */
	private static class PasswordChangeRequest {
		/** The username. */
		@JsonProperty("username")
		public String username;
		/** The old password. */
		@JsonProperty("oldPassword")
		public String oldPassword;
		/** The new password. */
		@JsonProperty("newPassword")
		public String newPassword;
	}

	/** Wrapper class that is serialized as JSON when requested via GET. */
	@ExportToTypeScript
	private static class AuthenticatorMappingReply {

		/**
		 * Mapping from {@link IUserAuthenticator} name to whether the user is
		 * allowed to change the password.
		 */
		@JsonProperty("canChangePassword")
		public Map<String, Boolean> canChangePassword = new HashMap<String, Boolean>();

		/**
		 * Mapping from {@link IUserAuthenticator} name to whether the user is
		 * allowed to switch the authenticator.
		 */
		@JsonProperty("canSwitchAuthenticator")
		public Map<String, Boolean> canSwitchAuthenticator = new HashMap<String, Boolean>();

		/**
		 * The currently selected {@link IUserAuthenticator}'s name.
		 */
		@JsonProperty("active")
		public String active = null;
	}

}
