/*
 * Builds the service info of one request from the shared static context, the user and an already
 * resolved project id. The constructor works out the user's permissions once, from the user-group
 * and permission indexes and a permission cache in the global partition, and creates a service
 * logger for the user. The getters then pass most calls on to the context and its index layer.
 * resolveProjectId is the static helper that turns a project id or alias into an id; the
 * named-project storage lookup relies on it.
 */
package org.solmerio.engine.service.core;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AuthenticationRequestHandler;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.handler.IStaticServiceContext;
import org.solmerio.engine.service.handler.ServiceLogger;
import org.solmerio.engine.service.permissions.PermissionCache;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.permissions.UserPermissionsProvider;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;

/** The service info of one request. */
public class SolmeRioServiceInfo implements ISolmeRioServiceInfo {

	/** The cache partition of the global data. */
	public static final String GLOBAL_CACHE_PARTITION = "__global__";

	/** What all requests share. */
	private final IStaticServiceContext context;

	/** The user, or null. */
	private final User user;

	/** The id of the request's project, or null. */
	private final String projectId;

	/** The user's permissions. */
	private final ServicePermissions permissions;

	/** The logger. */
	private final ILogger logger;

	/**
	 * Constructor. The project is resolved from id or alias; it is null if the request names none.
	 * The user's permissions are worked out from the roles of the user and the user's groups.
	 */
	public SolmeRioServiceInfo(IStaticServiceContext context, User user, String projectId) throws StorageException {
		this.context = context;
		this.user = user;
		this.projectId = projectId;
		IndexLayer indexLayer = context.getIndexLayer();
		// The permission index is opened once and handed to both the provider and
		// ServicePermissions, so both read the same index.
		PermissionIndex permissionIndex = indexLayer.openGlobalIndex(PermissionIndex.class);
		// The cache access is taken from the partition named by GLOBAL_CACHE_PARTITION, the one
		// used for global data.
		UserPermissionsProvider provider = new UserPermissionsProvider(indexLayer.openGlobalIndex(UserGroupIndex.class),
				permissionIndex, indexLayer.getStorageCacheProvider().getCacheProvider(GLOBAL_CACHE_PARTITION)
						.getCacheAccess(PermissionCache.class));
		// Permissions are computed here, once, when the info is built, and not on each
		// getPermissions call; the project id and project index let ServicePermissions answer for
		// the request's project.
		this.permissions = new ServicePermissions(provider.getUserPermissions(user), projectId,
				indexLayer.openGlobalIndex(ProjectIndex.class), permissionIndex);
		this.logger = new ServiceLogger(indexLayer, user);
	}

	/** Returns the id of the project with the given id or alias, or null if there is none. */
	public static String resolveProjectId(IndexLayer indexLayer, String project) throws StorageException {
		ProjectIndex projectIndex = indexLayer.openGlobalIndex(ProjectIndex.class);
		// An exact id match wins before any alias is looked at; otherwise all entries are scanned
		// in order and the first whose alias equals the argument gives the id, so alias "web" of
		// project "p17" yields "p17".
		if (projectIndex.getValue(project) != null) {
			return project;
		}
		PairList<String, ProjectInfo> projects = projectIndex.getAllEntries();
		for (int i = 0; i < projects.size(); i++) {
			if (project.equals(projects.getSecond(i).getAlias())) {
				return projects.getFirst(i);
			}
		}
		// The argument is neither an id nor an alias, so null is returned;
		// getProjectStorageSystem(String) turns this into a StorageException.
		return null;
	}

	@Override
	public IndexLayer getIndexLayer() {
		return context.getIndexLayer();
	}

	@Override
	public ILogger getLogger() {
		return logger;
	}

	@Override
	public SchemaAwareStorageSystem getGlobalStorageSystem() {
		// Opens through the index layer on each call; this info keeps no storage of its own.
		return context.getIndexLayer().openGlobalStorageSystem();
	}

	@Override
	public CommitResolvingStorageSystem getProjectStorageSystem() {
		// Without a project in the request there is no project storage, and null is returned
		// rather than an exception.
		if (projectId == null) {
			return null;
		}
		return context.getIndexLayer().openProjectStorageSystem(projectId);
	}

	@Override
	public CommitResolvingStorageSystem getProjectStorageSystem(String project) throws StorageException {
		// Unlike the no-argument form, this one accepts an alias, and an unknown project fails.
		String id = resolveProjectId(context.getIndexLayer(), project);
		if (id == null) {
			throw new StorageException("Project " + project + " does not exist.");
		}
		return context.getIndexLayer().openProjectStorageSystem(id);
	}

	@Override
	public String getProjectId() {
		return projectId;
	}

	@Override
	public ServicePermissions getPermissions() {
		return permissions;
	}

	@Override
	public User getUser() {
		return user;
	}

	@Override
	public ServerConfiguration getServerConfiguration() {
		return context.getServerConfiguration();
	}

	@Override
	public SpecificationLoader getSpecificationLoader() {
		return context.getSpecificationLoader();
	}

	@Override
	public IMessageBroker getMessageBroker() {
		return context.getIndexLayer().getMessageBroker();
	}

	@Override
	public ILockProvider getLockProvider() {
		return context.getLockProvider();
	}

	/**
	 * A new handler is created on each call; this info keeps none.
	 */
	@Override
	public AuthenticationRequestHandler getAuthenticationRequestHandler() {
		return new AuthenticationRequestHandler();
	}
}
