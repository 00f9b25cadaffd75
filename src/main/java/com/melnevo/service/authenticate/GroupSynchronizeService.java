/*
 * Synchronizes groups with a remote authentication server using the same request flow as the group
 * import. AuthenticationToolServiceBase checks permissions and the server parameters, opens the
 * indexes, then hands the query to the strategy chosen here and serializes its result. Only the
 * provider factory method differs from the import service.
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
 * Service provider for synchronizing all groups with the authentication server.
 */
@ASolmeRioService(id = "synchronize-groups", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Service for synchronizing all groups in Melnevo with a remote server.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<String> containing names of synchronized groups or String with the synchronized group name", description = "Synchronizes all groups with a remote server. "
		+ "Will also automatically update all users in the groups."
		+ "In case groups are deleted on the server, the process will remove all users (and additional remote server information) from them, but will not delete them, in order to preserve access rights."
		+ "Supports synchronization of a single group.")
@ASolmeRioServiceParameterDocs({
		// These descriptions repeat the text of the base class constants as literals, so changing
		// one does not change the other. group is optional; the base class does not check it and
		// leaves it in the query for the strategy.
		@ASolmeRioServiceParameterDoc(name = "server-name", description = "The name of the remote server.", required = true),
		@ASolmeRioServiceParameterDoc(name = "server-type", description = "The type of the remote server (e.g. ldap or crowd).", required = true),
		@ASolmeRioServiceParameterDoc(name = "group", description = "The name of that group that should be synchronized.") })
public class GroupSynchronizeService extends AuthenticationToolServiceBase {

	/** {@inheritDoc} */
	@Override
	protected AuthenticationToolServiceStrategyBase<?> getServiceStrategy(
			IAuthenticationToolProvider toolProvider, String serverName,
			ServerOptionIndex optionIndex) throws StorageException,
			BadRequestException {
		// The provider receives the external credentials index opened here, since the base class
		// opens only the option, user and group indexes.
		return toolProvider.createGroupSynchronizeStrategy(optionIndex,
				openGlobalIndex(ExternalCredentialsIndex.class, null),
				serverName);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkPermissions() throws UnauthorizedException {
		// Calling super keeps the CREATE_USERS requirement, so synchronizing requires both
		// CREATE_USERS and CREATE_GROUPS, checked in that order.
		super.checkPermissions();
		getPermissions().checkGlobalPermission(EGlobalPermission.CREATE_GROUPS);
	}

}
