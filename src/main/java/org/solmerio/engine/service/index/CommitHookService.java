/*
 * Lets an external commit hook schedule the triggers whose repository URLs start with the given
 * repository string, without a prior login session. process validates the request and hands the
 * repository to a scheduling utility together with a callback. That callback receives the set of
 * affected projects, authenticates the caller from the user and access-key parameters, and checks
 * commit-hook permission for each project. Credentials are therefore read and checked only inside
 * that callback, not in process itself.
 */
package org.solmerio.engine.service.index;

import com.melnevo.index.repository.RepositoryUpdateUtils;

import java.util.Set;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AccessKeyIndex;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.PermissionCache;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.UserPermissionsProvider;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;

/**
 * Service endpoint which allows triggering analysis via a commit hook.
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = CommitHookService.SERVICE_NAME, scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Allows to trigger periodic jobs via a commit hook.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Pass trigger information", returnValue = "the string 'success'"),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, description = "Pass trigger information", returnValue = "the string 'success'") })
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET,
				EHttpMethod.POST }, name = CommitHookService.REPOSITORY_PARAMETER, description = "The URL of the repository affected or a prefix of the URL. To determine triggers that should be scheduled, "
						+ "this URL must be a prefix of the repository URLs used by the triggers. So being too detailed here might stop the hook from working."),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET,
				EHttpMethod.POST }, name = CommitHookService.USERNAME_PARAMETER, description = "The name of the user used for authentication."),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET,
				EHttpMethod.POST }, name = CommitHookService.ACCESS_KEY_PARAMETER, description = "The access key of the user used for authentication.") })
public class CommitHookService extends SolmeRioServiceBase {

	/** Name used for the username parameter. */
	public static final String USERNAME_PARAMETER = "user";
	/** Name used for the access key parameter. */
	public static final String ACCESS_KEY_PARAMETER = "access-token";
	/** Name of this service. */
	public static final String SERVICE_NAME = "post-commit-hook";

	/** Name of the parameter used to pass the repository URL. */
	public static final String REPOSITORY_PARAMETER = "repository";

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// GET and POST are handled identically with the same parameters; any other method is
		// rejected before any index is read.
		query.checkMethod(EHttpMethod.GET, EHttpMethod.POST);
		// The value is matched as a prefix of the triggers' repository URLs, so a shorter value
		// matches more triggers and an overly specific one may match none.
		query.requireParameter(REPOSITORY_PARAMETER);
		String repository = query.getStringParameter(REPOSITORY_PARAMETER);

		// The callback is given the projects affected by the repository and vetoes by throwing;
		// checkPermissions does this with UnauthorizedException or another ServiceException.
		RepositoryUpdateUtils.extractAndScheduleAffectedTriggers(repository, getIndexLayer(),
				projects -> checkPermissions(query, (Set<String>) projects));
		// Reached only when scheduling returns normally; the documented response body is the
		// string 'success'.
		return createSuccessResult();
	}

	/** Returns the service permissions for the given HTTP query. */
	private ServicePermissions getServicePermissions(HttpQuery query)
			throws BadRequestException, StorageException, UnauthorizedException {
		// Both credentials are mandatory and are required before any index is opened, so a request
		// missing either fails without touching storage.
		query.requireParameter(USERNAME_PARAMETER);
		query.requireParameter(ACCESS_KEY_PARAMETER);
		String username = query.getStringParameter(USERNAME_PARAMETER);
		String accessKey = query.getStringParameter(ACCESS_KEY_PARAMETER);

		UserIndex userIndex = openGlobalIndex(UserIndex.class, null);
		// Both lookups are keyed by the username; an unknown user yields null here, and a missing
		// stored key makes the equals check below return false.
		User user = userIndex.getValue(username);
		AccessKeyIndex accessKeyIndex = openGlobalIndex(AccessKeyIndex.class, null);
		String expectedAccessKey = accessKeyIndex.getValue(username);

		// Access is granted only when the user exists and the supplied key equals the stored one
		// exactly; every other case falls through to the UnauthorizedException.
		if (user != null && accessKey.equals(expectedAccessKey)) {
			// The cache access is taken from the global storage cache provider and handed to the
			// permissions provider together with the group and permission indices opened below.
			SynchronizedCacheAccess<PermissionCache> permissionCacheAccess = getServiceInfo().getIndexLayer()
					.getStorageCacheProvider().getCacheProvider("__global__")
					.getCacheAccess(PermissionCache.class);
			PermissionIndex permissionIndex = openGlobalIndex(PermissionIndex.class, null);
			UserGroupIndex groupIndex = openGlobalIndex(UserGroupIndex.class, null);
			ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
			UserPermissionsProvider userPermissionsProvider = new UserPermissionsProvider(groupIndex, permissionIndex,
					permissionCacheAccess);
			// The permissions are those of the user named in the query, not of the anonymous
			// request; the second constructor argument is passed as null.
			return new ServicePermissions(userPermissionsProvider.getUserPermissions(user), null,
					projectIndex, permissionIndex);
		}
		throw new UnauthorizedException("Invalid user or mismatch in access key!");
	}

	/**
	 * Checks whether the user may trigger the given projects based on the given HttpQuery. Throws a
	 * {@link UnauthorizedException} if permissions are insufficient.
	 */
	private void checkPermissions(HttpQuery query, Set<String> externallyTriggeredProjects) throws ServiceException {
		// Authentication runs once per callback, then each affected project is checked in turn;
		// the first project lacking commit-hook permission stops the loop with its exception.
		try {
			ServicePermissions permissions = getServicePermissions(query);
			for (String project : externallyTriggeredProjects) {
				permissions.checkCommitHook(project);
			}
		} catch (StorageException e) {
			// Storage failures are wrapped because this method may only throw ServiceException.
			throw new InternalServiceException(e.getMessage(), e);
		}
	}
}
