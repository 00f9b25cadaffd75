/*
 * Starts and stops the whole server process. The constructor opens the MVStore storage, builds the
 * index layer on it, creates the first administrator when there are no users, and starts the web
 * server and the analysis worker. It then schedules maintenance every second and the periodic jobs
 * at each full minute, both on one shared thread. main loads a properties file and registers stop
 * as a shutdown hook. stop ends the jobs, the worker and the web server before closing the
 * storage.
 */
package org.solmerio.engine.service;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.run.scheduling.PeriodicMaintenanceJobRegistry;
import org.solmerio.engine.index.run.performance.PerformanceMetricsIndex;
import org.solmerio.engine.index.run.worker.AnalysisWorker;
import org.solmerio.engine.index.run.worker.MaintenanceWorker;
import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.index.system_info.SystemInfoIndex;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mvstore.MVStoreStorageSystemProvider;
import org.solmerio.engine.service.authentication.AuthenticationManager;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.handler.ServiceLoadRecorder;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EBasicRole;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;

import com.melnevo.service.BundleContext;

/**
 * The start of the server: reads the properties file named on the command line, opens the
 * storage, sets up the bundle, starts the web server and the periodic jobs.
 */
public class ServiceMain {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The name of the first administrator. */
	public static final String ADMIN_USERNAME = "admin";

	/** The storage. */
	private final IStorageSystemProvider storage;

	/** The index layer. */
	private final IndexLayer indexLayer;

	/** The web server. */
	private final ServiceServer server;

	/** Runs the periodic jobs. */
	private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

	/** Runs the analysis jobs. */
	private final AnalysisWorker analysisWorker;

	/** Starts the server with the given settings. */
	private ServiceMain(ServerConfiguration configuration) throws StorageException {
		storage = new MVStoreStorageSystemProvider(configuration.getDataFolder());
		try {
			indexLayer = new IndexLayer(storage);
			createFirstAdministrator(configuration.getAdminPassword());
			new BundleContext();
			server = new ServiceServer(configuration);
			server.start(indexLayer, new SpecificationLoader(), new LocalLockProvider());
			analysisWorker = AnalysisWorker.start(indexLayer);
		} catch (StorageException | RuntimeException e) {
			storage.close();
			throw e;
		}
		indexLayer.openGlobalIndex(SystemInfoIndex.class).updateCurrentProcessFragments();
		indexLayer.openGlobalIndex(PerformanceMetricsIndex.class).recordSample();
		// Both tasks share the single scheduler thread, so they never run at the same time. With a
		// fixed delay, each maintenance run starts one second after the previous one ends.
		scheduler.scheduleWithFixedDelay(new MaintenanceWorker(indexLayer), 1, 1, TimeUnit.SECONDS);
		// The first delay aligns runs with the minute: at second 45 it is 15 s, and at second 0 it
		// is a full 60 s.
		scheduler.scheduleAtFixedRate(this::runPeriodicJobs, 60 - LocalDateTime.now().getSecond(), 60, TimeUnit.SECONDS);
	}

	/** Returns the index layer the server works on. */
	public IndexLayer getIndexLayer() {
		return indexLayer;
	}

	/** Starts the server with the settings; the caller must {@link #stop()} it. */
	public static ServiceMain start(Properties properties) throws StorageException {
		return new ServiceMain(new ServerConfiguration(properties));
	}

	/** Starts the server with the properties file given as the only argument. */
	public static void main(String[] args) throws IOException, StorageException {
		// Any other number of arguments prints the usage and ends the process with status 1.
		if (args.length != 1) {
			System.err.println("Usage: java -jar melnevo-server.jar <properties file>");
			System.exit(1);
		}
		Properties properties = new Properties();
		try (InputStream input = new FileInputStream(args[0])) {
			properties.load(input);
		}
		ServiceMain main = start(properties);
		// The hook runs stop when the JVM shuts down, so the storage is closed on a normal exit or
		// a termination signal.
		Runtime.getRuntime().addShutdownHook(new Thread(main::stop));
		LOGGER.info("Server started.");
	}

	/**
	 * Creates the user admin with the configured password if there are no users yet, in the group
	 * Administrators, which holds the global role Administrator, the project role Project Admin on
	 * all projects and the role OWNER on all users, groups and other entities.
	 */
	private void createFirstAdministrator(String password) throws StorageException {
		UserIndex userIndex = indexLayer.openGlobalIndex(UserIndex.class);
		// Only an empty user index gets an administrator, so later starts leave existing users and
		// roles alone and need no password.
		if (!userIndex.getAllKeys().isEmpty()) {
			return;
		}
		if (password == null) {
			throw new IllegalArgumentException(
					"There are no users yet: set admin.password in the properties file for the first administrator.");
		}
		// Only the authenticator generated from the password is passed to the user, not the
		// password itself.
		String authenticator = AuthenticationManager.getInstance()
				.getAuthenticator(AuthenticationManager.PASSWORD_AUTHENTICATOR).generateNewAuthenticator(password);
		User admin = new User(ADMIN_USERNAME, null, null, "", authenticator);
		admin.setGroupIds(Set.of(UserGroupIndex.ADMINISTRATORS_GROUP));
		userIndex.setUser(admin, indexLayer.getMessageBroker());
		indexLayer.openGlobalIndex(UserGroupIndex.class)
				.setGroup(new UserGroup(UserGroupIndex.ADMINISTRATORS_GROUP, Set.of(ADMIN_USERNAME)));
		PermissionIndex permissionIndex = indexLayer.openGlobalIndex(PermissionIndex.class);
		permissionIndex.setGlobalRoles(ESubjectType.GROUP, UserGroupIndex.ADMINISTRATORS_GROUP,
				List.of(PermissionIndex.ADMINISTRATOR_ROLE));
		permissionIndex.setRoles(PermissionIndex.PROJECT_KIND, PermissionIndex.ALL_INSTANCES, ESubjectType.GROUP,
				UserGroupIndex.ADMINISTRATORS_GROUP, List.of(PermissionIndex.PROJECT_ADMIN_ROLE));
		for (EBasicPermissionScope scope : EBasicPermissionScope.values()) {
			permissionIndex.setRoles(PermissionIndex.getBasicKind(scope), PermissionIndex.ALL_INSTANCES,
					ESubjectType.GROUP, UserGroupIndex.ADMINISTRATORS_GROUP, List.of(EBasicRole.OWNER.name()));
		}
		LOGGER.info("Created the user " + ADMIN_USERNAME + ".");
	}

	/** Runs what is due each minute: maintenance triggers, service load and system info. */
	private void runPeriodicJobs() {
		// Exceptions are logged here because an exception escaping a scheduleAtFixedRate task
		// cancels all later runs.
		try {
			PeriodicMaintenanceJobRegistry.getInstance().runDueTriggers(indexLayer,
					LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES));
			ServiceLoadRecorder.flush(indexLayer, false);
			indexLayer.openGlobalIndex(SystemInfoIndex.class).updateCurrentProcessFragments();
			indexLayer.openGlobalIndex(PerformanceMetricsIndex.class).recordSample();
		} catch (StorageException | RuntimeException e) {
			LOGGER.error("A periodic job failed: " + e.getMessage(), e);
		}
	}

	/** Stops the server and closes the storage. */
	public void stop() {
		// shutdownNow cancels the scheduled tasks and interrupts a running one, but it does not
		// wait for that task to end.
		scheduler.shutdownNow();
		analysisWorker.interrupt();
		try {
			server.stopServer();
			ServiceLoadRecorder.flush(indexLayer, true);
		} catch (Exception e) {
			LOGGER.error("Error while stopping: " + e.getMessage(), e);
		}
		// This sits outside the try, so the storage closes even when stopping the web server or
		// the final flush fails.
		storage.close();
	}
}
