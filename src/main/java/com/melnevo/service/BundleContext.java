/*
 * Sets up the bundle's process-wide registrations once. The first context constructed registers
 * services, the upload.max-age project option, two debug dumpers, the Simulink code link provider
 * factory and three hourly maintenance triggers. Every later instance returns early, so each
 * registration happens once however many contexts are built. getInstance always hands out that
 * first context.
 */
package com.melnevo.service;

import com.melnevo.index.option.ProjectOptionRegistry;
import com.melnevo.index.simulink.tracing.SimulinkCodeTraceLinkProvider;
import com.melnevo.service.debug.DebugCommitDescriptorDumpService;
import com.melnevo.service.debug.DebugCommitTreeDumpService;
import com.melnevo.service.external.input.RejectOldUploadsOption;

import java.util.List;

import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.debug.DebugDumper;
import org.solmerio.engine.index.debug.IDebugDumper;
import org.solmerio.engine.index.run.scheduling.PeriodicMaintenanceJobRegistry;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.service.ServiceRegistry;
import org.solmerio.engine.service.authentication.OutdatedSessionCleanupTrigger;
import org.solmerio.engine.service.logs.OldLogsCleanupTrigger;
import org.solmerio.engine.service.persistence.PersistenceMaintenanceTrigger;
import org.solmerio.engine.service.resource.TokenElementService;

/**
 * The Melnevo bundle class.
 */
public class BundleContext extends BundleContextBase {

    /**
     * Standard five-field cron meaning minute 0 of every hour, so each trigger registered with it
     * fires at the top of each hour.
     */
    private static final String HOURLY_CRON_EXPRESSION = "0 * * * *";

    /**
     * Set only by the first constructor call, while holding the class lock; later contexts leave
     * it pointing at the first one.
     */
    private static BundleContext instance;

    /**
     * Constructor.
     */
    public BundleContext() {
        // Uses the same lock as the static synchronized getInstance, so a caller of getInstance
        // waits until every registration below has finished rather than getting a context whose
        // setup is still running.
        synchronized (BundleContext.class) {
            if (instance != null) {
                // All but the first bundle context are no-ops, as the
                // initialization below works on static state.
                return;
            }
            instance = this;
            ServiceRegistry.getInstance().findAndRegisterServices();
            registerProjectOptions();
            registerDebugDumpers();
            TokenElementService.registerCodeLinkProviderFactory(SimulinkCodeTraceLinkProvider::new);
            registerMaintenanceTriggers();
        }
    }

    /** Registers project options in Melnevo. */
    private static void registerProjectOptions() {
        ProjectOptionRegistry projectOptionRegistry = ProjectOptionRegistry.getInstance();

        // The option's value type is RejectOldUploadsOption, and upload.max-age is the key under
        // which projects set it.
        projectOptionRegistry.registerOptionDescriptor("upload.max-age", "The maximum upload age to accept. " +
                        "This option can prevent huge rollbacks by refusing uploads with timestamps too far in the past.",
                RejectOldUploadsOption.class, false, false);
    }

    /** Adds the Melnevo debug dumpers. */
    private static void registerDebugDumpers() {
        // Each dumper is registered under its name; the commit-tree one opens the requested
        // project's storage and writes its commit tree with the flag passed as false.
        DebugDumper.register(IDebugDumper.create("commit-tree", true, (rootStorageSystem, projectId, outputWriter) ->
                DebugCommitTreeDumpService.generateDump(rootStorageSystem.openProjectStorageSystem(projectId),
                        false, outputWriter)));
        DebugDumper.register(IDebugDumper.create("commit-descriptors", true, (rootStorageSystem,
                                                                              projectId, outputWriter) -> {
            // Opens the project's commit descriptor index and dumps every commit it holds, so the
            // output grows with the project's history.
            CommitDescriptorIndex commitDescriptorIndex = rootStorageSystem.
                    openProjectStorageSystem(projectId)
                    .openProjectIndex(CommitDescriptorIndex.class, null);
            List<ParentedCommitDescriptor> commitDescriptors =
                    commitDescriptorIndex.getAllCommits();
            DebugCommitDescriptorDumpService.dumpCommits(commitDescriptors, outputWriter);
        }));
    }

    /** Returns the single instance of this bundle context instance. */
    public static synchronized BundleContext getInstance() {
        assertInstanceIsNotNull(instance);
        return instance;
    }

    /** Registers triggers for maintenance tasks. */
    private static void registerMaintenanceTriggers() {
        // All three trigger classes share the hourly schedule; another hourly task only needs one
        // more call here.
        registerHourlyMaintenanceTrigger(OutdatedSessionCleanupTrigger.class);
        registerHourlyMaintenanceTrigger(OldLogsCleanupTrigger.class);
        registerHourlyMaintenanceTrigger(PersistenceMaintenanceTrigger.class);
    }

    /** Registers a new periodic trigger with hourly execution frequency. */
    private static void registerHourlyMaintenanceTrigger(Class<? extends PrivilegedTriggerBase> triggerClass) {
        // The registry receives the trigger class, not an instance, together with the cron
        // expression.
        PeriodicMaintenanceJobRegistry.getInstance().addScheduledTrigger(HOURLY_CRON_EXPRESSION, triggerClass);
    }
}
