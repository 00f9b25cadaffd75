/*
 * Imports a single group from a remote authentication server through the shared flow of
 * AuthenticationToolServiceBase. That flow validates the request, opens the indexes and runs the
 * strategy returned here. It adds a group-creation permission check on top of the user-creation
 * check of the base class.
 */
package com.melnevo.service.authenticate;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceStrategyBase;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;

import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service provider for importing a group from a remote server.
 */
@ASolmeRioService(id = "import-group", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Service for importing Melnevo groups from a remote server.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<String> containing names of imported users from the imported group", description = "Imports one group from a remote server.")
@ASolmeRioServiceParameterDocs({
		// The base class only requires server-name and server-type; group travels to the strategy
		// inside the query it receives.
		@ASolmeRioServiceParameterDoc(name = "server-name", description = AuthenticationToolServiceBase.SERVER_NAME_PARAMETER_DESCRIPTION, required = true),
		@ASolmeRioServiceParameterDoc(name = "server-type", description = AuthenticationToolServiceBase.SERVER_TYPE_PARAMETER_DESCRIPTION, required = true),
		@ASolmeRioServiceParameterDoc(name = "group", description = "The name of the group that should be imported.", required = true) })
public class GroupImportService extends AuthenticationToolServiceBase {

	/** {@inheritDoc} */
	@Override
	protected AuthenticationToolServiceStrategyBase<?> getServiceStrategy(
			IAuthenticationToolProvider toolProvider, String serverName,
			ServerOptionIndex optionIndex) throws StorageException,
			BadRequestException {
		// The strategy is built per request from the options, the external credentials index and
		// the server name, after permissions and required parameters have been checked.
		return toolProvider.createGroupImportStrategy(optionIndex,
				openGlobalIndex(ExternalCredentialsIndex.class, null),
				serverName);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkPermissions() throws UnauthorizedException {
		// The caller needs both CREATE_USERS, checked by the base, and CREATE_GROUPS. Either check
		// failing throws UnauthorizedException before any parameter is examined.
		super.checkPermissions();
		getPermissions().checkGlobalPermission(EGlobalPermission.CREATE_GROUPS);
	}
}
