package com.melnevo.service.authenticate;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.AuthenticationToolServiceStrategyBase;
import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.run.progress.AnalysisProgressIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Base class for all services that do communication with the authentication
 * tools (LDAP, Crowd).
 */
public abstract class AuthenticationToolServiceBase extends SolmeRioServiceBase {

	/** Description for the parameter encoding the server name */
	public static final String SERVER_NAME_PARAMETER_DESCRIPTION = "The name of the remote server.";
	/** Description for the parameter encoding the server type */
	public static final String SERVER_TYPE_PARAMETER_DESCRIPTION = "The type of the remote server (e.g. ldap or crowd).";

	/**
	 * The following parameters MUST be provided:
	 * 
	 * <ul>
	 * <li>server-name: encode the name of the remote server</li>
	 * <li>server-type: encode the type of the remote server (e.g. ldap,
	 * crowd)</li>
	 * </ul>
	 * 
	 */
	@Override
	public HttpResult process(HttpQuery query)
			throws InternalServiceException, ServiceException,
			StorageException {
		// Permission and parameter checks run before any index is opened or any strategy is built.
		// A caller without CREATE_USERS, or a request missing server-name or server-type, is
		// turned away before anything else happens.
		checkPreconditions(query);

		String serverName = query.getStringParameter("server-name");
		// The type is matched case-insensitively against EAuthenticationTool. An unknown name
		// becomes a BadRequestException instead of a null provider.
		EAuthenticationTool authenticationTool = getAuthenticationTool(query
				.getStringParameter("server-type"));

		ServerOptionIndex optionIndex = openGlobalIndex(ServerOptionIndex.class,
				null);
		UserGroupIndex groupIndex = openGlobalIndex(UserGroupIndex.class, null);
		UserIndex userIndex = openGlobalIndex(UserIndex.class, null);

		IAuthenticationToolProvider toolProvider = AuthenticationToolUtils
				.getProvider(authenticationTool);

		// This is the only step that differs between subclasses: each picks the operation the
		// strategy performs.
		AuthenticationToolServiceStrategyBase<?> serviceStrategy = getServiceStrategy(
				toolProvider, serverName, optionIndex);

		try {
			// Progress is recorded under the shared "##maintenance##" key rather than a project,
			// because these services have global scope.
			AnalysisProgressIndexBase progressIndex = getIndexLayer()
					.openProgressIndex("##maintenance##");
			Object result = serviceStrategy.process(query, optionIndex,
					groupIndex, userIndex, progressIndex, getPermissions(),
					getServiceInfo().getMessageBroker());
			return serializeObjectToHttp(result, query);
		} catch (AuthenticationToolServiceException e) {
			throw new InternalServiceException(
					"Communication with authentication tool failed ("
							+ e.getMessage() + ").", e);
		}
	}

	/**
	 * Retrieves the service strategy for the current service context.
	 *
	 * @param toolProvider
	 *            the strategy for the current authentication server.
	 * @param serverName
	 *            the name of the authentication provider, to which the
	 *            synchronization will be performed.
	 * @param optionIndex
	 *            the option index, carrying the settings for the diverse
	 *            authentication technologies.
	 */
	protected abstract AuthenticationToolServiceStrategyBase<?> getServiceStrategy(
			IAuthenticationToolProvider toolProvider, String serverName,
			ServerOptionIndex optionIndex)
			throws StorageException, BadRequestException;

	/**
	 * Checks some preconditions for the service to work properly. E.g. the
	 * correct permissions and some parameter checks.
	 */
	private void checkPreconditions(HttpQuery query) throws ServiceException,
			BadRequestException {
		checkPermissions();
		query.requireParameter("server-name");
		query.requireParameter("server-type");
	}

	/** Overwrite this method to check for specialized permissions */
	protected void checkPermissions() throws UnauthorizedException {
		// This is the baseline requirement for every subclass. Overrides that call super keep it
		// and add their own checks.
		getPermissions().checkGlobalPermission(EGlobalPermission.CREATE_USERS);
	}

	/**
	 * Retrieves the authentication tool designated through the parameter given.
	 * If the corresponding tool does not exist, a {@link BadRequestException}
	 * is thrown.
	 */
	private static EAuthenticationTool getAuthenticationTool(
			String authenticationToolName) throws BadRequestException {
		EAuthenticationTool authenticationTool = EnumUtils.valueOfIgnoreCase(
				EAuthenticationTool.class, authenticationToolName);
		if (authenticationTool == null) {
			throw new BadRequestException("Authentication tool does not exist: "
					+ authenticationToolName);
		}
		return authenticationTool;
	}
}
